/*
 * Runs the portrait dance-course screen: it shows download and loading state, resolves and plays
 * the course video through GSYManager, and turns playback and scoring events into on-screen
 * feedback. The video URL goes from the current CourseModel through an optional presign request
 * into startVideo, whose listener drives the loading views, mirroring, the pre-start ready text
 * and countdown, and timeline forwarding. EventBus subscribers registered in initData add score to
 * the progress bar and stars and reveal the score widgets. The companion download listener writes
 * mDownloadStatus and calls initSimpleProgressBar and initVideoManager.
 */
package com.rennorel.android.biz.course.justdance.solo.page.portrait;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.constant.AccompanyEvents;
import com.rennorel.android.biz.course.accompany.page.YSBSExitCourseAlert;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.component.justdance.JustDanceIconComponent;
import com.rennorel.android.biz.course.component.justdance.JustDancePortraitIconFragment;
import com.rennorel.android.biz.course.component.kcal.KcalComponent;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.view.LoadingVideoView;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.SimpleCountDownV2;
import com.rennorel.android.biz.course.view.SimpleProgressBar;
import com.rennorel.android.biz.course.view.YSBSCourseContainerView;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.VideoViewManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.CustomRoundProgressBar;
import com.rennorel.android.core.view.FullScreenVideoView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.gsy.BizGSYVideoPlayer;
import com.rennorel.android.thirdparty.gsy.GSYManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class YSJDPortraitMainFragment extends Fragment {

    /**
     * Package-private so the download listener logs under the same tag.
     */
    static final String TAG = "YSJDPortraitMainFragment";
    private static final long LOG_INTERVAL = 3000;
    // 星星出现的得分比例阈值
    private static final float DEF_STAGE_ONE = 0.1f;
    private static final float DEF_STAGE_TWO = 0.2f;
    private static final float DEF_STAGE_THREE = 0.4f;
    private static final float DEF_STAGE_FOUR = 0.6f;
    private static final float DEF_STAGE_FIVE = 0.8f;
    // 进度条满格所需的满分比例
    private static final float DEF_FULL_PROGRESS_PERCENT = 0.85f;
    private GSYManager gsyManager;
    private BizGSYVideoPlayer bizGSYVideoPlayer;
    /**
     * Set in onCreateView; package-private because the download listener passes it to
     * initSimpleProgressBar, and initVideoManager does nothing while it is null.
     */
    View rootView;
    /**
     * Written by the download listener with the same codes setLoadingStatus takes: 1 while
     * downloading, 2 on completion, 3 on error.
     */
    int mDownloadStatus; // 视频下载状态: 下载中，下载完成，下载失败
    private VideoViewManager videoViewManager;
    private ImageView bgLoading;
    private LoadingVideoView loadingView;
    private JustDanceIconComponent justDanceIconComponent;
    private SimpleCountDownV2 simpleCountDownV2; // 上课前倒计时
    private ImageView ivCoverImage;          // 大倒计时封面图片
    private View vCountDown; // 大倒计时
    /**
     * Single-thread scheduler that only triggers the light sweep; the animation itself is posted
     * to the UI thread, and the scheduler is shut down in onDestroy.
     */
    private ScheduledExecutorService progressLightImageExecutorService = Executors.newScheduledThreadPool(1);
    private ImageView ivLight;
    private FullScreenVideoView videoView;
    private YSBSCourseContainerView mCourseEffectView;

    private View vScoreProgress;
    private View vStars;
    private View vKcal;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    private ImageView star4;
    private ImageView star5;
    private BizMediaPlayer starMediaPlayer;

    // 星星出现的得分比例阈值
    private float stageOne = DEF_STAGE_ONE;
    private float stageTwo = DEF_STAGE_TWO;
    private float stageThree = DEF_STAGE_THREE;
    private float stageFour = DEF_STAGE_FOUR;
    private float stageFive = DEF_STAGE_FIVE;

    /**
     * Replaced in onViewCreated by 100 per dance groove, and fullProgressScore becomes 85% of it;
     * with 10 grooves they are 1000 and 850. Without grooves fullProgressScore stays 0.
     */
    private float fullMarksScore = 100f; // 满分数
    private float curScore = 0f;    // 当前累计评分
    private float fullProgressScore; // 完成进度的评分

    private CustomRoundProgressBar progressBar;
    private CourseModel mCourseModel;
    /**
     * Furthest playback position accepted by onProgress; 0 means none yet, which makes the next
     * nonzero position accepted.
     */
    private long lastCurrentPos = 0;
    /**
     * Set once on natural completion; it stops further timeline handling and keeps the completion
     * steps from repeating.
     */
    private boolean isVideoCompleted = false;
    /**
     * Keeps the ready-text and countdown sequence to the first onPlaying only.
     */
    private boolean isCountDownAnimStarted = false;
    private boolean hasMirrorWhenInit = false;
    /**
     * True from the pause in onPlaying until the countdown finishes; buffering, pause and the
     * overlay tap all branch on it.
     */
    private boolean isAnimRunning = false;
    /**
     * Holds the ready-text animator so the pause dialog can pause and resume it.
     */
    private AnimatorSet allAnim;


    public static YSJDPortraitMainFragment newInstance() {
        return new YSJDPortraitMainFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AliLogManager.loge(TAG, "onCreate");
        initData();
    }

    /**
     * Casts the host to YSJDPortraitCourseActivity, so this fragment must be hosted by that
     * activity; a detached fragment skips the status-bar call.
     */
    public void initData() {
        YSJDPortraitCourseActivity activity = (YSJDPortraitCourseActivity) getActivity();
        if (activity != null) {
            activity.hideStatusBarMode();
        }
        // Paired with the unregister in onDestroy.
        EventBusManager.register(this);
        this.starMediaPlayer = new BizMediaPlayer();
    }

    public int getLayoutId() {
        return R.layout.fragment_ysjd_portrait_main;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        bizGSYVideoPlayer = rootView.findViewById(R.id.bizGSYVideoPlayer);
        // Must run before the loading views are looked up below, because it also starts the light
        // sweep scheduler.
        commonInit(rootView);

        bgLoading = rootView.findViewById(R.id.iv_jd_loading_bg);
        ImageManager.loadBlur(getActivity(), R.drawable.bg_jd_loading_video, bgLoading);

        loadingView = rootView.findViewById(R.id.view_loading_video);

        YSBSCourseService courseService = YSBSCourseService.getInstance();
        // Seeds the overlay from the service's download status, so a download already underway or
        // finished before this view existed is reflected; later changes arrive through the
        // download listener.
        mDownloadStatus = courseService.getJustDanceDownloadStatus();
        setLoadingStatus(mDownloadStatus, 0);
        vCountDown = rootView.findViewById(R.id.v_count_down_cover);
        return rootView;
    }

    private void commonInit(View root) {
        initView(root);
        showIntervalLight();
    }

    private void initView(View root) {
        mCourseEffectView = root.findViewById(R.id.view_course_effect_container);
        videoView = root.findViewById(R.id.fullScreenVideoView);
        ivLight = root.findViewById(R.id.iv_light);

        vScoreProgress = root.findViewById(R.id.v_score_progress);
        vStars = root.findViewById(R.id.ll_stars);
        vKcal = root.findViewById(R.id.v_kcal_container);
        star1 = root.findViewById(R.id.lottie_star1);
        star2 = root.findViewById(R.id.lottie_star2);
        star3 = root.findViewById(R.id.lottie_star3);
        star4 = root.findViewById(R.id.lottie_star4);
        star5 = root.findViewById(R.id.lottie_star5);


        // 星星出现的得分比例阈值
        stageOne = DEF_STAGE_ONE;
        stageTwo = DEF_STAGE_TWO;
        stageThree = DEF_STAGE_THREE;
        stageFour = DEF_STAGE_FOUR;
        stageFive = DEF_STAGE_FIVE;

        simpleCountDownV2 = root.findViewById(R.id.cdv);
        ivCoverImage = root.findViewById(R.id.iv_cover_image);
    }


    /**
     * Sweeps the light image upward while fading it out. The first sweep runs 2 s after
     * scheduling, then every 4 s, and each lasts 500 ms. It starts at distance + width/2 - offset,
     * i.e. 130 + 35 - 20 = 145 dp in pixels, and ends at 20 dp.
     */
    private void showIntervalLight() {
        final int width = DisplayUtils.dp2px(BizApplication.getInstance(), 70);
        final int distance = DisplayUtils.dp2px(BizApplication.getInstance(), 130);
        final int offset = DisplayUtils.dp2px(BizApplication.getInstance(), 20);
        progressLightImageExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Animators are started from the UI thread, so the scheduler thread only posts the
                // work.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator transLationAnim = ObjectAnimator.ofFloat(ivLight, "translationY", distance + width / 2f - offset, offset);
                        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(ivLight, "Alpha", 1f, 0f);
                        transLationAnim.setDuration(500);
                        alphaAnim.setDuration(500);
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playTogether(transLationAnim, alphaAnim);
                        animatorSet.start();
                    }
                });
            }
        }, 2000, 4000, TimeUnit.MILLISECONDS);
    }


    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so loadingView, ivCoverImage and the layout containers used
        // here already exist.
        super.onViewCreated(view, savedInstanceState);
        initEffectViewOnClick();

        justDanceIconComponent = new JustDanceIconComponent(true, false);
        // The icon component's fragment is what handleTimeline later casts and feeds playback
        // positions to.
        justDanceIconComponent.add(getChildFragmentManager(), R.id.v_justdance_icon_container);
        progressBar = view.findViewById(R.id.kcal_score_pb);
        mCourseModel = YSBSCourseService.getInstance().currentCourse();
        if (mCourseModel != null && mCourseModel.danceGroove != null) {
            // Full marks are 100 points per groove; the progress bar fills at 85% of that.
            fullMarksScore = mCourseModel.danceGroove.size() * 100;
            fullProgressScore = fullMarksScore * DEF_FULL_PROGRESS_PERCENT;
            final YSJDPortraitMainFragment finalFragment = this;
            // The retry action on the loading view restarts the download with the same listener,
            // whose callbacks then update this fragment.
            loadingView.setOnRefreshListener(() ->
                            YSBSCourseService.getInstance().startJustDanceDownloadManager(finalFragment.mCourseModel, downloadListenerNew)
            );
            if (getActivity() != null) {
                ImageManager.load(getActivity(), mCourseModel.image.url, ivCoverImage);
            }
        }
        KcalComponent kcalComponent = new KcalComponent(2);
        kcalComponent.add(getChildFragmentManager(), R.id.v_kcal_container);
        // Also invoked by the download listener on completion.
        initVideoManager();
    }

    /**
     * Tapping the effect overlay pauses the ready-text animation and countdown if they are
     * running, then opens the pause dialog. Continuing resumes them, and exiting shows the exit
     * alert.
     */
    private void initEffectViewOnClick() {

        // mCourseEffectView is looked up in onCreateView, which runs before this, so it is null
        // only when the layout lacks the view.
        if (mCourseEffectView == null) {
            return;
        }
        mCourseEffectView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                AliLogManager.loge(TAG, "more onClick");
                if (isAnimRunning) {
                    if (null != allAnim) {
                        allAnim.pause();
                    }
                    if (null != simpleCountDownV2) {
                        if (simpleCountDownV2.isRunning()) {
                            simpleCountDownV2.cancelCountdown();
                        }
                    }
                }
                YSBSCourseService.getInstance().pauseMotion(getActivity(), new MoreDialog.MoreListener() {
                    @Override
                    public void onNext() {
                        AliLogManager.loge(TAG, "more onNext");
                    }

                    @Override
                    public void onContinue() {
                        AliLogManager.loge(TAG, "more onContinue");
                        if (isAnimRunning) {
                            if (null != allAnim) {
                                allAnim.resume();
                            }
                            // continueCountDown runs only when the countdown is stopped, which is
                            // the state cancelCountdown left it in when the dialog opened.
                            if (!simpleCountDownV2.isRunning()) {
                                simpleCountDownV2.continueCountDown();
                            }
                        }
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

    /**
     * Falls back to the service's current course when onViewCreated has not set it yet. A new
     * SimpleProgressBar is added to the rl layout on every call.
     */
    final void initSimpleProgressBar(View view) {
        if (mCourseModel == null) {
            mCourseModel = YSBSCourseService.getInstance().currentCourse();
        }
        if (view == null || mCourseModel == null) {
            return;
        }
        RelativeLayout rl = view.findViewById(R.id.rl);
        SimpleProgressBar simpleProgressBar = new SimpleProgressBar(getContext());
        simpleProgressBar.setCourseModel(mCourseModel);
        rl.addView(simpleProgressBar);
    }

    /**
     * Entry into playback. It returns before onCreateView has run or when no course is available.
     * Otherwise it shows the loading state, pauses transfers through DownloadManager.pauseAll and
     * resolves the video URL.
     */
    final void initVideoManager() {
        if (rootView == null) {
            return;
        }
        if (mCourseModel == null) {
            mCourseModel = YSBSCourseService.getInstance().currentCourse();
        }
        if (videoViewManager != null || mCourseModel == null) {
            return;
        }
        loadingView.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(loadingView, View.VISIBLE);
        bgLoading.setVisibility(View.VISIBLE);
        loadingView.setStatus(0, 0);
        DownloadManager.pauseAll();
        handlePortraitCourseVideo();
    }

    /**
     * Builds the GSYManager and its listener, then starts playback. An empty URL is reported to
     * analytics, but playback is still attempted. The mirror preference is read once here and
     * applied in onPlaying.
     */
    private void startVideo(String videoUrl) {
        AliLogManager.loge(TAG, "GSYManager startVideo");
        if (TextUtils.isEmpty(videoUrl)) {
            trackUrlErrorGioEvent();
        }
        boolean isMirror = SPManager.getInstance().getBoolean(getActivity(), "mirror_video_whether_open", false);
        gsyManager = new GSYManager();
        gsyManager.setEntrance(2);
        gsyManager.setGSYListener(new GSYManager.GSYListener() {

            @Override
            public void onProgress(long current, long max, String progress) {
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.updateLoadingText(progress);
                }
                // Zero positions are ignored, and so is every tick after completion.
                if (current == 0 || max == 0 || isVideoCompleted) {
                    return;
                }
                // Only forward movement reaches the timeline: with lastCurrentPos 60000, a tick at
                // 61000 is handled and stored, while 59500 is neither handled nor corrected.
                if (lastCurrentPos == 0 || current > lastCurrentPos) {
                    handleTimeline(current, max);
                    lastCurrentPos = current;
                }
                // A drop of more than 1000 below the furthest position seeks back to it; with
                // lastCurrentPos 60000 and current 58500 the player returns to 60000. Resetting to
                // 0 lets the next tick be accepted again.
                if (lastCurrentPos - current > 1000) {
                    AliLogManager.loge(TAG, "GSYManager lastCurrentPos - current > 1000 lastCurrentPos " + lastCurrentPos
                            + " current " + current);
                    bizGSYVideoPlayer.seekTo(lastCurrentPos);
                    lastCurrentPos = 0;
                }
            }

            @Override
            public void onComplete(boolean isAutoComplete) {
                AliLogManager.loge(TAG, "GSYManager onCompletion");
                // Only natural completion ends the course; other completions are logged and
                // ignored.
                if (!isAutoComplete) {
                    AliLogManager.loge(TAG, "GSYManager onCompletion isAutoComplete false");
                    return;
                }
                // Notifies the service, releases the player and closes the activity once, even if
                // completion fires again.
                if (!isVideoCompleted) {
                    isVideoCompleted = true;
                    YSBSCourseService.getInstance().videoComplete();
                    gsyManager.release();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }

                if (mCourseEffectView != null) {
                    mCourseEffectView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(mCourseEffectView, View.VISIBLE);
                }
            }

            @Override
            public void onPlaying(BizGSYVideoPlayer bizGSYVideoPlayer1) {
                AliLogManager.loge(BizRecordManager.TAG, "GSYManager onPlaying");
                // Mirroring is applied once, 500 ms after the first playing callback, using the
                // preference read in startVideo. Later toggles arrive through MirrorVideoEvent.
                if (!hasMirrorWhenInit) {
                    UIHandler.postDelayed(500, new Runnable() {
                        @Override
                        public void run() {
                            bizGSYVideoPlayer1.mirror(isMirror);
                        }
                    });
                    hasMirrorWhenInit = true;
                }
                // Playback has started, so the loading overlay is hidden and the tap overlay
                // shown.
                loadingView.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(loadingView, View.GONE);
                bgLoading.setVisibility(View.GONE);
                if (mCourseEffectView != null) {
                    mCourseEffectView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(mCourseEffectView, View.VISIBLE);
                }

                EventBusEvents.VideoPlayerStateEvent videoPlayerStateEvent = new EventBusEvents.VideoPlayerStateEvent();
                videoPlayerStateEvent.status = 2;
                EventBusManager.postSticky(videoPlayerStateEvent);

                // In skip put-pattern mode the first play is paused straight away, and the ready
                // text and countdown run over the cover image. The countdown's finish resumes the
                // video, and isCountDownAnimStarted keeps this from repeating.
                if (YSBSCourseService.getInstance().isJustDanceSkipPutPattern()) {
                    if (!isCountDownAnimStarted) {
                        isCountDownAnimStarted = true;
                        isAnimRunning = true;
                        bizGSYVideoPlayer1.onVideoPause();
                        LogHelper.i("dev_user", "onVideoPause");

                        EventBusEvents.VideoPlayerStateEvent pause = new EventBusEvents.VideoPlayerStateEvent();
                        pause.status = 3;
                        EventBusManager.post(pause);
                        ivCoverImage.setVisibility(View.VISIBLE);
                        vCountDown.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(vCountDown, View.VISIBLE);
                        playReadyText();
                    }
                }

            }

            @Override
            public void onBuffering() {
                AliLogManager.loge(BizRecordManager.TAG, "GSYManager onBuffering");
                EventBusEvents.VideoPlayerStateEvent videoPlayerStateEvent = new EventBusEvents.VideoPlayerStateEvent();
                videoPlayerStateEvent.status = 3;
                EventBusManager.post(videoPlayerStateEvent);

                // While the countdown sequence holds the video paused, buffering does not bring
                // back the loading overlay.
                if (YSBSCourseService.getInstance().isJustDanceSkipPutPattern() && isAnimRunning) {
                    loadingView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(loadingView, View.GONE);
                    bgLoading.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(loadingView, View.VISIBLE);
                    bgLoading.setVisibility(View.VISIBLE);
                    loadingView.setStatus(0, 0);
                }

                if (mCourseEffectView != null) {
                    mCourseEffectView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(mCourseEffectView, View.VISIBLE);
                }
            }

            @Override
            public void onPause() {
                AliLogManager.loge(BizRecordManager.TAG, "GSYManager onPause");
                EventBusEvents.VideoPlayerStateEvent videoPlayerStateEvent = new EventBusEvents.VideoPlayerStateEvent();
                videoPlayerStateEvent.status = 5;
                EventBusManager.postSticky(videoPlayerStateEvent);

                // The tap overlay is hidden on pause, except in skip put-pattern mode while the
                // countdown sequence runs, which keeps it tappable for pausing the countdown.
                if (YSBSCourseService.getInstance().isJustDanceSkipPutPattern()) {
                    if (!isAnimRunning) {
                        if (mCourseEffectView != null) {
                            mCourseEffectView.setVisibility(View.GONE);
                            VdsAgent.onSetViewVisibility(mCourseEffectView, View.GONE);
                        }
                    }
                } else {
                    if (mCourseEffectView != null) {
                        mCourseEffectView.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(mCourseEffectView, View.GONE);
                    }
                }
            }

            @Override
            public void onError() {
                AliLogManager.loge(BizRecordManager.TAG, "GSYManager onError");
                EventBusEvents.VideoPlayerStateEvent videoPlayerStateEvent = new EventBusEvents.VideoPlayerStateEvent();
                videoPlayerStateEvent.status = 7;
                EventBusManager.postSticky(videoPlayerStateEvent);
                // Playback is restarted after the error state is posted.
                bizGSYVideoPlayer.startPlayLogic();
            }
        });
        gsyManager.startPlay(bizGSYVideoPlayer, videoUrl, false, false);
    }

    /**
     * Unsigned URL kept for the URL-error analytics event, since startVideo only receives the
     * final URL.
     */
    private String mOriginUrl = "";

    /**
     * Prefers the portrait video. With only the regular course video, the container is resized to
     * fill the screen from that video's size and offset. With neither, nothing plays and the
     * loading overlay stays.
     */
    private void handlePortraitCourseVideo() {
        String mVideoUrl = "";
        if (mCourseModel.portraitCourseVideo != null) {  // portrait 竖屏
            mVideoUrl = mCourseModel.portraitCourseVideo.url;
            mOriginUrl = mVideoUrl;
        } else if (mCourseModel.courseVideo != null) {
            mVideoUrl = mCourseModel.courseVideo.url;
            mOriginUrl = mVideoUrl;
            ViewHelper.resize2BestViewFullScreen((FrameLayout) rootView.findViewById(R.id.fl_videoview_container),
                    bizGSYVideoPlayer, mCourseModel.courseVideo, true,mCourseModel.videoCoordinateOffset);
        } else {
            return;
        }

        // URLs containing this host fragment are played directly after removing "media-online.";
        // all others go through the server's presign request first.
        if (mVideoUrl.contains("resource.media.example")) {
            mVideoUrl = mVideoUrl.replace("media-online.", "");
            startVideo(mVideoUrl);
            return;
        }

        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("urlNotSigned", mVideoUrl);
        // startVideo runs only when the response carries a non-null url. Malformed responses are
        // dropped and failures only logged, so playback never starts in those cases.
        BizRequest.getInstance().presignUrl(map, new RequestListener<BaseModel<JsonElement>>() {
            @Override
            public void onResponse(BaseModel<JsonElement> response) {
                if (ObjectHelper.isIllegal(response) || response.isIllegal() || ObjectHelper.isIllegal(response.data)
                        || response.data.isJsonNull()) {
                    return;
                }
                JsonObject jsonObject = response.data.getAsJsonObject();
                if (!ObjectHelper.isIllegal(jsonObject)) {
                    JsonElement jsonElement = jsonObject.get("url");
                    if (jsonElement != null && !jsonElement.isJsonNull()) {
                        String videoUrl = jsonElement.getAsString();
                        startVideo(videoUrl);
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.i(TAG, "presignUrl onFailure " + throwable.toString());
            }
        });
    }

    /**
     * Lifecycle pause and resume are forwarded to the global GSY player as well as any view
     * manager.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (videoViewManager != null) {
            videoViewManager.pause();
        }
        GSYVideoManager.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoViewManager != null) {
            videoViewManager.resume();
        }
        GSYVideoManager.onResume();
    }

    /**
     * Releases the player and detaches its listener, and stops the light scheduler so no more
     * sweeps are posted. It then unsubscribes from EventBus, cancels the countdown and resets the
     * countdown flags before releasing all GSY videos.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gsyManager != null) {
            gsyManager.release();
            gsyManager.setGSYListener(null);
            gsyManager = null;
        }
        if (null != progressLightImageExecutorService) {
            try {
                progressLightImageExecutorService.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (videoViewManager != null) {
            videoViewManager.stop();
        }
        EventBusManager.unregister(this);
        if (gsyManager != null) {
            gsyManager.release();
        }
        if (null != simpleCountDownV2) {
            simpleCountDownV2.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(simpleCountDownV2, View.GONE);
            simpleCountDownV2.cancelCountdown();
        }
        isAnimRunning = false;
        isCountDownAnimStarted = false;
        GSYVideoManager.releaseAllVideos();
    }

    /* 动作加载完成后显示星星、进度和卡路里 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccompanyEvents.MotionDidLoad event) {
        if (event == null) {
            return;
        }

        final YSBSCourseService courseService = YSBSCourseService.getInstance();
        if (courseService.is2ndMotion()) {
            // Posting runs the reveal on the UI thread through the stars view's queue.
            vStars.post(new Runnable() {
                @Override
                public void run() {
                    vStars.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(vStars, View.VISIBLE);
                    vScoreProgress.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(vScoreProgress, View.VISIBLE);
                    vKcal.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(vKcal, View.VISIBLE);
                    doStarScale(vStars, 0f, 1f, null);
                    doStarScale(vScoreProgress, 0f, 1f, null);
                    doStarScale(vKcal, 0f, 1f, null);
                }
            });
        }
    }


    public interface StarScaleListener {
        void onAnimationEnd();
    }

    /**
     * Scales both axes from start to end together over 800 ms. The optional listener runs when the
     * set ends, which is how the stars' shrink chains into their regrow.
     */
    public void doStarScale(View v, float start, float end, final StarScaleListener listener) {
        ObjectAnimator animX = ObjectAnimator.ofFloat(v, "scaleX", start, end);
        ObjectAnimator animY = ObjectAnimator.ofFloat(v, "scaleY", start, end);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animX, animY);
        set.setDuration(800);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (null != listener) {
                    listener.onAnimationEnd();
                }
            }
        });
        set.start();
    }

    /**
     * Maps the score fraction to one of five bands: [0.1, 0.2) star1, [0.2, 0.4) star2, [0.4, 0.6)
     * star3, [0.6, 0.8) star4, and 0.8 and up star5. Only the star for the current band is
     * revealed, with its sound, and a non-null tag marks it so each star appears once. For
     * example, 0.425 reveals star3 only.
     */
    public void showStarByPercent(float percent) {
        if (percent < stageOne) {
            return;
        }
        if (percent >= stageOne && percent < stageTwo) {
            if (star1.getTag() == null) {
                star1.setVisibility(View.VISIBLE);
                doStarScale(star1, 0f, 1f, null);
                star1.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageTwo && percent < stageThree) {
            if (star2.getTag() == null) {
                star2.setVisibility(View.VISIBLE);
                doStarScale(star2, 0f, 1f, null);
                star2.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageThree && percent < stageFour) {
            if (star3.getTag() == null) {
                star3.setVisibility(View.VISIBLE);
                doStarScale(star3, 0f, 1f, null);
                star3.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageFour && percent < stageFive) {
            if (star4.getTag() == null) {
                star4.setVisibility(View.VISIBLE);
                doStarScale(star4, 0f, 1f, null);
                star4.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageFive) {
            if (star5.getTag() == null) {
                star5.setVisibility(View.VISIBLE);
                doStarScale(star5, 0f, 1f, null);
                star5.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_complete);
                star5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStarScale(star1, 1f, 0f, null);
                        doStarScale(star2, 1f, 0f, null);
                        doStarScale(star3, 1f, 0f, null);
                        doStarScale(star4, 1f, 0f, null);
                        doStarScale(star5, 1f, 0f, new StarScaleListener() {
                            @Override
                            public void onAnimationEnd() {
                                doStarScale(star1, 0f, 1f, null);
                                doStarScale(star2, 0f, 1f, null);
                                doStarScale(star3, 0f, 1f, null);
                                doStarScale(star4, 0f, 1f, null);
                                doStarScale(star5, 0f, 1f, null);

                            }
                        });

                    }
                }, 1500);
            }
        }
    }

    /**
     * Adds a centered white text view to the rl layout and hands it to ViewHelper.setTextAnimator
     * with allAnim. When that animation ends, the text is hidden and playCountDown starts.
     */
    private void playReadyText() {
        RelativeLayout layout = rootView.findViewById(R.id.rl);
        final TextView tvReady = new TextView(getActivity());
        tvReady.setText(getResources().getString(R.string.ysjd_course_start_ready_text));
        // setTextSize takes scaled pixels, so this is 36 sp.
        tvReady.setTextSize(48 * 0.75f);
        tvReady.setTextColor(Color.WHITE);

        allAnim = new AnimatorSet();
        ViewHelper.setTextAnimator(allAnim, tvReady, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tvReady.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(tvReady, View.GONE);
                playCountDown();
            }
        });
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, which enables the centering rule.
        p.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        layout.addView(tvReady, p);
    }

    /**
     * Configures and starts the countdown only if it is not already running; its length comes from
     * RobustParser. On finish it resumes the video, hides the cover and countdown views and clears
     * isAnimRunning, ending the sequence begun in onPlaying.
     */
    private void playCountDown() {
        LogHelper.i("dev_user", "playCountDown");
        simpleCountDownV2.setVisibility(View.VISIBLE);
        VdsAgent.onSetViewVisibility(simpleCountDownV2, View.VISIBLE);
        if (!simpleCountDownV2.isRunning()) {
            simpleCountDownV2.setWholeTimeSecond(RobustParser.getInstance().getSkipPutPatternCountDown());
            simpleCountDownV2.setCountDownListener(new SimpleCountDownV2.OnCountDownListener() {
                @Override
                public void onTick(int millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    bizGSYVideoPlayer.onVideoResume(false);
                    LogHelper.i("dev_user", "onVideoResume");
                    ivCoverImage.setVisibility(View.INVISIBLE);
                    vCountDown.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(vCountDown, View.GONE);

                    simpleCountDownV2.cancelCountdown();
                    isAnimRunning = false;
                }
            });
            simpleCountDownV2.startCountDown();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.OriginalSkeletonModelEvent event) {
        if (event.model == null) {
            return;
        }
    }

    /**
     * Created in the field initializer with this fragment; the retry action hands it to the
     * service to restart the download.
     */
    private DownloadManager.DownloadListener downloadListenerNew = new YSJDPortraitDownloadListener(this);

    /**
     * Forwards each accepted playback position to the course service and to the icon component's
     * fragment, which is cast to JustDancePortraitIconFragment. It is skipped once the fragment
     * has no activity.
     */
    private void handleTimeline(long currentPostion, long totalSeconds) {
        if (getActivity() == null) {
            return;
        }
        YSBSCourseService.getInstance().videoSeekTiming(currentPostion, totalSeconds);
        if (justDanceIconComponent != null) {
            Fragment fragment = justDanceIconComponent.getFragment();

            ((JustDancePortraitIconFragment) fragment).handleTimeline(currentPostion, totalSeconds);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        curScore += event.score;
        // Progress is measured against 85% of full marks and capped at 100. With 10 grooves,
        // fullProgressScore is 850, so a curScore of 425 gives 425*100/850 = 50. If
        // fullProgressScore is still 0, the float division gives infinity (NaN at zero score),
        // which casts to Integer.MAX_VALUE (0) before the cap.
        int progress = (int) (curScore * 100 / fullProgressScore);
        progress = (progress > 100 ? 100 : progress);
        progressBar.setProgress(progress);
        // Stars use the fraction of full marks instead, capped at 1: 425/1000 = 0.425.
        float percent = curScore / fullMarksScore;
        if (percent > 1f) {
            percent = 1f;
        }
        showStarByPercent(percent);
    }

    /**
     * Maps download status codes to the overlay. 0 and 1 show the loading view with the given
     * progress, 2 hides it and the background, and 3 shows it with status 1; other values change
     * nothing. It returns when called before onCreateView has found the views.
     */
    final void setLoadingStatus(int status, int progress) {
        if (bgLoading == null || loadingView == null) {
            return;
        }
        switch (status) {
            case 0:
            case 1:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(loadingView, View.VISIBLE);
                loadingView.setStatus(0, progress);
                break;
            case 2:
                bgLoading.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                VdsAgent.onSetViewVisibility(loadingView, View.GONE);
                break;
            case 3:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(loadingView, View.VISIBLE);
                loadingView.setStatus(1, 0);
                break;
            default:
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.MirrorVideoEvent mirrorVideoEvent) {
        if (bizGSYVideoPlayer != null) {
            bizGSYVideoPlayer.mirror(mirrorVideoEvent.isMirror);
        }
    }

    /**
     * Reports an empty playback URL to GrowingIO with the course name, usage pattern,
     * continuous-dance flag and unsigned URL. The dance menu is added only in continuous mode, and
     * exceptions from building or sending the event are logged rather than thrown.
     */
    private void trackUrlErrorGioEvent() {
        if (null == mCourseModel) {
            return;
        }
        try {
            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject params = new JSONObject();
            params.put("courseName", mCourseModel.courseName);
            params.put("usingPattern", GIOManager.getUsingPattern());
            boolean isContinuous = YSBSCourseService.getInstance().getJustDanceIsContinuous();
            params.put("isContinuous", isContinuous ? "连跳" : "未连跳");
            if (isContinuous) {
                params.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            }
            params.put("extraInfo", String.valueOf(mOriginUrl));
            growingIO.track("client_dancepage_url_error", params);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "trackUrlErrorGioEvent Exception : " + e.toString());
        }
    }
}
