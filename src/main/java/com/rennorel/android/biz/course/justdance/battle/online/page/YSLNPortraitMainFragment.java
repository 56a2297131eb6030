/*
 * Runs the portrait playing screen of an online dance battle: it loads the course video, fetches a
 * presigned address first when needed, and holds playback on its first start behind a ready text
 * and a countdown before resuming. While the video plays, progress callbacks pass each new, larger
 * position to the course service and the icon fragment, and the furthest position is kept in
 * lastCurrentPos. Score events from the event bus add up in curScore, which drives the progress
 * bar and five stars. Every five seconds, postResult sends curScore and lastCurrentPos to the
 * server and paints up to four players' avatars and scores from the reply. The loop stops once
 * isStartFinish is set, which happens on video completion, on finish or exit events, or when the
 * user leaves through the more dialog.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.justdance.JustDanceIconComponent;
import com.rennorel.android.biz.course.component.justdance.JustDancePortraitIconFragment;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNPlayerStatusModel;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNRoomCommonResponse;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.components.exercise.DanceCompleteDataModel;
import com.rennorel.android.biz.course.view.LoadingVideoView;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.course.view.SimpleCountDownV2;
import com.rennorel.android.biz.course.view.SimpleProgressBar;
import com.rennorel.android.biz.course.view.YSBSCourseContainerView;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.FullScreenVideoView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.gsy.BizGSYVideoPlayer;
import com.rennorel.android.thirdparty.gsy.GSYManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.shuyu.gsyvideoplayer.GSYVideoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSLNPortraitMainFragment extends Fragment {
    private static final String TAG = "YSLNPortraitMainFragment";

    // 星阶段控制相关
    private float stageOne = 0.1f, stageTwo = 0.2f, stageThree = 0.4f, stageFour = 0.6f, stageFive = 0.8f; //分数阶段
    /**
     * Default upper bounds, as fractions of full marks, of the star stages. initView copies them
     * into the stage fields, and showStarByPercent compares against those fields.
     */
    private static final float DEF_STAGE_ONE = 0.1f;  //分数阶段(默认进度比例)
    private static final float DEF_STAGE_TWO = 0.2f;
    private static final float DEF_STAGE_THREE = 0.4f;
    private static final float DEF_STAGE_FOUR = 0.6f;
    private static final float DEF_STAGE_FIVE = 0.8f;

    // 约舞涂色相关
    private RoundedImageView ivPlayerAvater1, ivPlayerAvater2, ivPlayerAvater3, ivPlayerAvater4;
    /**
     * The four score labels follow the same slot order as the four avatars. Slot i here matches
     * slot i in the avatar list once initPlayerView builds the lists.
     */
    private TextView tvPlayerScore1, tvPlayerScore2, tvPlayerScore3, tvPlayerScore4;
    /**
     * Stays null until the first server reply reaches initPlayerView. Its being null is also how
     * updatePlayerView tells the first reply from later ones.
     */
    private List<TextView> tvPlayerScoreList;
    private List<RoundedImageView> rivPlayAvaterList;
    private static final int MSG_POST_RESULT_INTERVAL = 1111;
    /**
     * Delay in milliseconds between the end of one postResult call and the next one the handler
     * runs. It does not wait for the previous request to answer.
     */
    private static final long POST_INTERVAL = 5000l;
    /**
     * The progress bar fills at 85% of full marks. With 10 grooves, full marks are 1000, so the
     * bar reaches 100 at a score of 850.
     */
    private static final float DEF_FULL_PROGRESS_PERCENT = 0.85f;

    /**
     * Bound to the main looper, so the repeated postResult calls run on the UI thread alongside
     * the views they touch.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable. Each postResult call queues this same instance again, which keeps the
     * report loop going.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            postResult();
        }
    };

    // 视图相关
    // 约舞增加开始加载视频动画
    private ImageView bgLoading;

    private ProgressBar progressBar;
    private JustDanceIconComponent justDanceIconComponent;
    private LoadingVideoView loadingView;
    /**
     * Plays the short sound that goes with each newly lit star.
     */
    private BizMediaPlayer starMediaPlayer;
    private YSBSCourseContainerView coureseEffectView;
    private FullScreenVideoView videoView;            //消灭星星视频展示
    private View vScoreProgress, vStars;              //消灭星星的进度条
    private View vCountDown;                          //让开始倒计时中间的视频黑一层
    private ImageView star1, star2, star3, star4, star5; //5个星星
    private AnimatorSet allAnim;
    private SimpleCountDownV2 simpleCountDownV2;
    private ImageView ivCoverImage;
    private BizGSYVideoPlayer bizGSYVideoPlayer;

    private View rootView;
    //数据相关
    private CourseModel mCourseModel;
    /**
     * Created anew by each startVideo call. onDestroy releases it and clears its listener.
     */
    private GSYManager gsyManager;                  //gsy视频播放器管理
    /**
     * Starts at 100 and is replaced in onViewCreated by the groove count times 100 when the course
     * has a groove list.
     */
    private float fullMarksScore = 100.0f;         //满分分数
    /**
     * Running total of every score event received. It is what postResult reports as courseScore.
     */
    private float curScore = 0f;                   //当前分数
    private int mDownloadStatus;                   //下载状态
    /**
     * Furthest playback position seen, in milliseconds. It only moves forward, backward jumps are
     * sought back to it, and postResult reports it in seconds as ts.
     */
    private long lastCurrentPos = 0;              //上一次播放时间戳
    /**
     * Set on the first automatic completion. After that, onProgress ignores all further position
     * updates.
     */
    private boolean isVideoCompleted = false;     //视频播放结束
    private static final long LOG_INTERVAL = 3000l;    //打日志频率
    private long lastLogTimestamp;

    /**
     * Makes sure the pause plus ready and countdown sequence runs only on the first onPlaying
     * callback.
     */
    private boolean isCountDownAnimStarted = false; //开始倒计时相关
    /**
     * Makes sure the stored mirror setting is applied only once, on the first onPlaying callback.
     */
    private boolean hasMirrorWhenInit = false;     //开启镜像

    /**
     * While true, onBuffering keeps the loading overlay hidden, so the ready text and countdown
     * are not covered. playCountDown's finish clears it.
     */
    private boolean isAnimRunning = false;  //开场预备及倒计时动画进行中
    /**
     * Equals fullMarksScore × 0.85 once a groove list is known. Until then it stays 0.
     */
    private float fullProgressScore;        //进度条满分时的分数

    /**
     * requestTS of the newest reply already applied. Replies carrying an equal or older value are
     * dropped.
     */
    private long postResultRequestTs = 0;
    /**
     * Once true, postResult returns at once and stops queuing itself.
     */
    private boolean isStartFinish = false;   //是否已经开始销毁页面

    /**
     * Takes no arguments; the course comes from the course service singleton in onViewCreated.
     */
    public static YSLNPortraitMainFragment newInstance() {
        return new YSLNPortraitMainFragment();
    }

    /**
     * Registers for events through initData before any view exists. onDestroy undoes the
     * registration. A sticky error-code event posted earlier is delivered during this
     * registration.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AliLogManager.loge(TAG, "onCreate");
        LogHelper.i("WRTAG", "onCreate");
        initData();
        GIOManager.track("client_ronan_startpk");
    }

    /**
     * Called from onCreate. It casts the host to YSLNCourseActivity, so the fragment is meant to
     * be hosted only by that activity.
     */
    public void initData() {
        LogHelper.i("WRTAG", "initData");
        YSLNCourseActivity activity = (YSLNCourseActivity) getActivity();
        if (activity != null) {
            activity.hideStatusBarMode();
        }
        // 注册播放器播放状态
        EventBusManager.register(this);
        // 星星音频管理
        starMediaPlayer = new BizMediaPlayer();
    }


    /**
     * Inflates the layout and wires the views. bgLoading and loadingView must be looked up before
     * setLoadingStatus, which returns without effect while either is null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogHelper.i("WRTAG", "onCreateView");
        rootView = inflater.inflate(getLayoutId(), container,
                false);
        bizGSYVideoPlayer = rootView.findViewById(R.id.bizGSYVideoPlayer);
        // 公共部分初始化
        commonInit(rootView);
        bgLoading = rootView.findViewById(R.id.iv_jd_loading_bg);
        ImageManager.loadBlur(getActivity(), R.drawable.bg_jd_loading_video, bgLoading);
        loadingView = (LoadingVideoView) rootView.findViewById(R.id.view_loading_video);

        mDownloadStatus = 0;
        setLoadingStatus(mDownloadStatus, 0);
        vCountDown =  rootView.findViewById(R.id.v_count_down_cover);
        return rootView;
    }

    //公共部分初始化
    private void commonInit(View rootView) {
        // Delegates to initView with the inflated root.
        LogHelper.i("WRTAG", "commonInit");
        // 约舞课程页面初始化
        initView(rootView);
    }

    //初始化视图
    private void initView(View rootView) {
        // Looks up the effect container, video, progress and star views, then resets the five
        // stage fields to their defaults.
        LogHelper.i("WRTAG", "initView");
        coureseEffectView = (YSBSCourseContainerView) rootView.findViewById(R.id.view_course_effect_container);
        videoView = rootView.findViewById(R.id.fullScreenVideoView);
        vScoreProgress = rootView.findViewById(R.id.v_score_progress);
        vStars = rootView.findViewById(R.id.ll_stars);
        star1 = (ImageView) rootView.findViewById(R.id.lottie_star1);
        star2 = (ImageView) rootView.findViewById(R.id.lottie_star2);
        star3 = (ImageView) rootView.findViewById(R.id.lottie_star3);
        star4 = (ImageView) rootView.findViewById(R.id.lottie_star4);
        star5 = (ImageView) rootView.findViewById(R.id.lottie_star5);
        stageOne = DEF_STAGE_ONE;
        stageTwo = DEF_STAGE_TWO;
        stageThree = DEF_STAGE_THREE;
        stageFour = DEF_STAGE_FOUR;
        stageFive = DEF_STAGE_FIVE;  //星星升级
        simpleCountDownV2 = rootView.findViewById(R.id.cdv);
        ivCoverImage = rootView.findViewById(R.id.iv_cover_image);


        // Posting onto the star row delays the opening scale-in of the stars and the progress area
        // until the view is attached and laid out.
        vStars.post(new Runnable() {
            @Override
            public void run() {
                // 开场动画
                vStars.setVisibility(View.VISIBLE);
                vScoreProgress.setVisibility(View.VISIBLE);
                doStarScale(vStars, 0, 1, null);
                doStarScale(vScoreProgress, 0, 1, null);
            }
        });

        // 约舞涂色部分
        ivPlayerAvater1 = rootView.findViewById(R.id.riv_ysln_player1_avatar);
        ivPlayerAvater2 = rootView.findViewById(R.id.riv_ysln_player2_avatar);
        ivPlayerAvater3 = rootView.findViewById(R.id.riv_ysln_player3_avatar);
        ivPlayerAvater4 = rootView.findViewById(R.id.riv_ysln_player4_avatar);

        // 初始化分数
        tvPlayerScore1 = rootView.findViewById(R.id.tv_ysln_player1_score);
        tvPlayerScore2 = rootView.findViewById(R.id.tv_ysln_player2_score);
        tvPlayerScore3 = rootView.findViewById(R.id.tv_ysln_player3_score);
        tvPlayerScore4 = rootView.findViewById(R.id.tv_ysln_player4_score);
        // Loads the font from assets once and shares it among all four score labels.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        tvPlayerScore1.setTypeface(typeface);
        tvPlayerScore2.setTypeface(typeface);
        tvPlayerScore3.setTypeface(typeface);
        tvPlayerScore4.setTypeface(typeface);
    }

    private void showIntervalLight() {
        DisplayUtils.dp2px(BizApplication.getInstance(), 70f);
        DisplayUtils.dp2px(BizApplication.getInstance(), 130f);
        DisplayUtils.dp2px(BizApplication.getInstance(), 20f);

    }

    /**
     * Runs after onCreateView, so the effect view and rootView already exist for the click wiring
     * and the video setup below.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initEffectViewOnClick();
        justDanceIconComponent = new JustDanceIconComponent(true, true);
        justDanceIconComponent.add(getChildFragmentManager(), R.id.v_justdance_icon_container);
        // The same bar is later updated by score events; it is tinted with this player's color
        // from the player manager.
        progressBar = view.findViewById(R.id.kcal_score_pb);
        ViewHelper.setPortraitProgressBarDrawable(progressBar, YSLNPlayerManager.getInstance().getMineColor(), 12);
        // The current course comes from the course service; when it is null, full marks stay at
        // their defaults and the video setup retries the lookup.
        mCourseModel = YSLNCourseService.getInstance().currentCourse();

        if (mCourseModel != null && mCourseModel.danceGroove != null) {
            int size = mCourseModel.danceGroove.size();
            // Each groove is worth 100 points: 12 grooves give 1200 full marks and a full-bar
            // score of 1020.
            fullMarksScore = size * 100;
            fullProgressScore = fullMarksScore * DEF_FULL_PROGRESS_PERCENT;
            LogHelper.i("WRTAG", "fullMarksScore : " + fullMarksScore + " fullProgressScore : " + fullProgressScore);
            if (getActivity() != null) {
                ImageManager.load(getActivity(), mCourseModel.image.url, ivCoverImage);
            }
        }

        // Starts video setup. The following postResult call sends the first report at once and
        // queues the repeating five-second loop.
        handlePortraitCourseVideo();
        // 开始定时上报分数并拉取其他玩家结果
        postResult();
    }

    /**
     * Adds a SimpleProgressBar built from the current course into the rl container. It fetches the
     * course first if none is held, and returns when the root or the course is missing.
     */
    private void initSimpleProgressBar(View rootView) {
        if (mCourseModel == null) {
            mCourseModel = YSLNCourseService.getInstance().currentCourse();
        }

        if (rootView == null || mCourseModel == null) {
            return;
        }
        RelativeLayout rl = rootView.findViewById(R.id.rl);
        SimpleProgressBar simpleProgressBar = new SimpleProgressBar(getContext());
        simpleProgressBar.setCourseModel(mCourseModel);
        rl.addView(simpleProgressBar);
    }

    /**
     * 设置视频播放
     */
    private void handlePortraitCourseVideo() {
        // Shows the loading overlay, picks a video address and either starts playback or first
        // obtains a presigned address.
        LogHelper.i("WRTAG", "initVideoManager");
        // Returns without any effect when called before onCreateView has set rootView.
        if (rootView == null) {
            LogHelper.i("WRTAG", "rootView == null");
            return;
        }
        if (mCourseModel == null) {
            LogHelper.i("WRTAG", "mCourseModel == null");
            mCourseModel = YSLNCourseService.getInstance().currentCourse();
        }
        // The second check covers the case where the course service still has no current course
        // after the retry above.
        if (mCourseModel == null) {
            LogHelper.i("WRTAG", "videoViewManager != null || mCourseModel == null");
            return;
        }

        // The overlay stays visible until onPlaying hides it; on early returns below, or on a
        // failed presign, it stays up.
        loadingView.setVisibility(View.VISIBLE);
        bgLoading.setVisibility(View.VISIBLE);
        loadingView.setStatus(0, 0);

        // The portrait video is preferred. The landscape course video is used only when there is
        // no portrait one, and only then is the player resized for full screen using the course's
        // coordinate offset.
        String videoUrl = "";
        // 播放视频

        if (mCourseModel.portraitCourseVideo != null) {
            LogHelper.i(TAG, "mCourseModel.portraitCourseVideo");
            videoUrl = mCourseModel.portraitCourseVideo.url;
        } else if (mCourseModel.courseVideo != null) {
            LogHelper.i(TAG, "mCourseModel.courseVideo");
            videoUrl = mCourseModel.courseVideo.url;
            // 约舞增加视频主体区分横竖屏的调整
            ViewHelper.resize2BestViewFullScreen((FrameLayout) rootView.findViewById(R.id.fl_videoview_container), bizGSYVideoPlayer,
                    mCourseModel.courseVideo, true, mCourseModel.videoCoordinateOffset);
        } else {
            // Neither video is present; nothing is played and the loading overlay remains.
            LogHelper.i(TAG, "handlePortraitCourseVideo");
            return;
        }
        LogHelper.i(TAG, "handlePortraitCourseVideo url : " + videoUrl);
        // Addresses that lack the fixed resource-host substring go through the presign request.
        // Only the address returned there is played.
        if (!videoUrl.contains("resource.media-cdn.example")) {
            // 如果不是资源服务器的地址，那么需要先做下预签名
            Map<String, String> common = BizCommonFieldMap.buildCommonFieldMap();
            common.put("urlNotSigned", videoUrl);
            BizRequest.getInstance().presignUrl(common, new RequestListener<BaseModel<JsonElement>>() {
                @Override
                public void onResponse(BaseModel<JsonElement> jsonElementBaseModel) {
                    // Any missing or illegal layer of the reply ends handling silently, so
                    // playback does not start.
                    if (ObjectHelper.isIllegal(jsonElementBaseModel) || jsonElementBaseModel.isIllegal()
                            || ObjectHelper.isIllegal(jsonElementBaseModel.data)
                            || jsonElementBaseModel.data.isJsonNull()) {
                        return;
                    }
                    JsonObject object = jsonElementBaseModel.data.getAsJsonObject();
                    if (ObjectHelper.isIllegal(object)) {
                        return;
                    }
                    // The signed address is read from the url member of the data object; a missing
                    // or JSON-null member leaves playback unstarted.
                    JsonElement element = object.get("url");
                    if (element != null && !element.isJsonNull()) {
                        String preSignUrl = element.getAsString();
                        LogHelper.i(TAG, "preSignUrl : " + preSignUrl);
                        startVideo(preSignUrl);
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // A failed presign is only logged, so the loading overlay stays up with no
                    // video.
                    LogHelper.i(TAG, "presignUrl onFailure " + e.toString());
                }
            });

            // Playback for this branch starts from the async callback, so the code below must not
            // run for it.
            return;
        }
        // Addresses on the resource host drop this prefix before playing.
        videoUrl = videoUrl.replace("media-cdn-online.", "");
        startVideo(videoUrl);
    }

    /**
     * Creates a fresh player manager, attaches the playback listener that drives the rest of the
     * screen, and starts the video.
     */
    private void startVideo(String videoUrl) {
        LogHelper.i("WRTAG", "startVideo");
        AliLogManager.loge(TAG, "GSYManager startVideo");
        LogHelper.i(TAG, "url : " + videoUrl);
        // The mirror preference is read once here; the onPlaying callback applies it, and later
        // MirrorVideoEvent posts override it.
        final boolean shouldMirrorVideo = SPManager.getInstance().getBoolean(getActivity(), "mirror_video_whether_open", false);
        gsyManager = new GSYManager();
        gsyManager.setEntrance(3);
        // The callbacks below share curScore, lastCurrentPos, the animation flags and
        // isStartFinish with the rest of the fragment.
        gsyManager.setGSYListener(new GSYManager.GSYListener() {
            @Override
            public void onProgress(long current, long duration, String formatText) {
                // While the overlay is up, the player's formatted progress text is shown in it.
                if (loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.updateLoadingText(formatText);
                }
                // Position 0, duration 0, or any callback after completion carries nothing to
                // track.
                if (current == 0 || duration == 0 || isVideoCompleted) {
                    return;
                }

                // Only forward movement reaches the timeline handlers, so the service and icon
                // fragment see positions that only increase.
                if (lastCurrentPos == 0 || current > lastCurrentPos) {
                    handleTimeline(current, duration);
                    lastCurrentPos = current;
                }
                // Measures how far playback fell behind the furthest position. After a forward
                // update it is 0.
                long duration2l = lastCurrentPos - current;
                // A drop of more than one second is undone: with lastCurrentPos 30000 and current
                // 28500, the gap is 1500, so the player seeks back to 30000. Smaller jitters are
                // left alone.
                if (duration2l > 1000) {
                    AliLogManager.loge(TAG, "GSYManager lastCurrentPos - current > 1000 lastCurrentPos " + lastCurrentPos + " current " + current);
                    bizGSYVideoPlayer.seekTo(lastCurrentPos);
                }
            }

            @Override
            public void onComplete(boolean isAutoComplete) {
                LogHelper.i("WRTAG", "onComplete");
                AliLogManager.loge(TAG, "GSYManager onCompletion");
                // A completion not flagged as automatic is only logged and changes no state.
                if (!isAutoComplete) {
                    AliLogManager.loge(TAG, "GSYManager onCompletion isAutoComplete false");
                    return;
                }
                // Guarded by isVideoCompleted, so the service's timeline completion runs once.
                // isStartFinish then stops further postResult rounds, and the player is released.
                if (!isVideoCompleted) {
                    isVideoCompleted = true;
                    LogHelper.i("WRTAG", "onComplete onTimelineComplete");
                    YSLNCourseService.getInstance().onTimelineComplete();
                    isStartFinish = true;
                    gsyManager.release();
                }
                if (coureseEffectView != null) {
                    coureseEffectView.setVisibility(View.VISIBLE);
                }
            }

            // Every play start hides the loading overlay and posts status 2. Only the first start
            // also runs the pause, ready text and countdown sequence.
            @Override
            public void onPlaying(BizGSYVideoPlayer bizGSYVideoPlayer) {
                LogHelper.i("WRTAG", "onPlaying");
                AliLogManager.loge(TAG, "GSYManager onPlaying");
                LogHelper.i(TAG, "onPlaying");
                // The 500 ms delay gives the player time to render before mirroring is applied.
                if (!hasMirrorWhenInit) {
                    UIHandler.postDelayed(500, new Runnable() {
                        @Override
                        public void run() {
                            bizGSYVideoPlayer.mirror(shouldMirrorVideo);
                        }
                    });
                    hasMirrorWhenInit = true;
                }
                loadingView.setVisibility(View.GONE);
                bgLoading.setVisibility(View.GONE);
                // Status 2 is posted when playback starts or resumes, and status 3 when it pauses
                // or buffers.
                EventBusEvents.VideoPlayerStateEvent playingEvent = new EventBusEvents.VideoPlayerStateEvent();
                playingEvent.status = 2;
                EventBusManager.post(playingEvent);
                // The video is paused right after its first frame. The cover image and dim overlay
                // are shown, and playReadyText starts the chain that later resumes it.
                if (!isCountDownAnimStarted) {
                    isCountDownAnimStarted = true;
                    isAnimRunning = true;
                    bizGSYVideoPlayer.onVideoPause();
                    LogHelper.i(TAG, "onVideoPause");
                    EventBusEvents.VideoPlayerStateEvent pauseEvent = new EventBusEvents.VideoPlayerStateEvent();
                    pauseEvent.status = 3;
                    EventBusManager.post(pauseEvent);
                    ivCoverImage.setVisibility(View.VISIBLE);
                    vCountDown.setVisibility(View.VISIBLE);
                    playReadyText();
                }

                // The effect view is shown here, on buffering and on completion, and hidden on
                // pause and on error.
                if (coureseEffectView != null) {
                    coureseEffectView.setVisibility(View.VISIBLE);
                }
            }

            //缓冲中
            @Override
            public void onBuffering() {
                // Buffering posts status 3 so listeners treat it as a pause.
                AliLogManager.loge(TAG, "GSYManager onBuffering");
                LogHelper.i(TAG, "onBuffering");
                EventBusEvents.VideoPlayerStateEvent pauseEvent = new EventBusEvents.VideoPlayerStateEvent();
                pauseEvent.status = 3;
                EventBusManager.post(pauseEvent);
                // During the intro animation, the loading overlay stays hidden so it does not
                // cover the ready text or countdown. Otherwise it is shown again with status 0.
                if (isAnimRunning) {
                    loadingView.setVisibility(View.GONE);
                    bgLoading.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                    bgLoading.setVisibility(View.VISIBLE);
                    loadingView.setStatus(0, 0);
                }

                if (coureseEffectView != null) {
                    coureseEffectView.setVisibility(View.VISIBLE);
                }
            }

            // Hides the effect container while the player is paused.
            @Override
            public void onPause() {
                LogHelper.i("WRTAG", "onPause");
                LogHelper.i("zhangyi26", "onPause");
                if (coureseEffectView != null) {
                    coureseEffectView.setVisibility(View.GONE);
                }
            }

            // Error handling is posted to the UI thread, since it shows a toast and changes a
            // view's visibility.
            @Override
            public void onError() {
                AliLogManager.loge(TAG, "onError");
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.show(getContext(), "播放器发生异常");
                        if (coureseEffectView != null) {
                            coureseEffectView.setVisibility(View.GONE);
                        }
                    }
                });

            }


        });
        // Starts playback; the listener above then receives progress, play, buffer, pause, error
        // and completion callbacks.
        gsyManager.startPlay(bizGSYVideoPlayer, videoUrl, false, false);

    }

    /**
     * Does nothing if the effect view was not found. Otherwise, tapping it opens the course
     * service's pause dialog, whose exit choice leads to a confirmation alert.
     */
    private void initEffectViewOnClick() {
        if (coureseEffectView == null) {
            return;
        }
        coureseEffectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AliLogManager.loge(TAG, "more onClick");
                // Only the exit choice has an effect here; next and continue are just logged.
                YSLNCourseService.getInstance().pausePlay(getActivity(), new MoreDialog.MoreListener() {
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
                        // The last argument is false, and the two button labels are passed in this
                        // order; the result is handled by the listener below.
                        AlertManager.show(getChildFragmentManager(), "确定现在退出PK吗", "确认", "取消", false, new AlertManager.AlertListener() {
                            @Override
                            public void onPositive() {
                                // "确认" is passed as the negative (left) button and "取消" as the
                                // positive one: 取消 resumes play, 确认 leaves in onNegative.
                                YSLNCourseService.getInstance().resumePlay();
                            }

                            // Leaving the battle takes one of two paths, depending on the error
                            // code the course service holds.
                            @Override
                            public void onNegative() {
                                // With either of these two codes, the battle is exited locally and
                                // the activity is closed at once, without the exit request.
                                if ("A1201".equals(YSLNCourseService.getInstance().getErrorCode()) || "A1211".equals(YSLNCourseService.getInstance().getErrorCode())) {
                                    if (getActivity() != null) {
                                        YSLNCourseService.getInstance().exitOnlineBattle(getActivity());
                                        getActivity().finish();
                                        isStartFinish = true;
                                    }
                                } else {
                                    // Any other code goes through exitGame, which asks the server
                                    // first and closes only on a valid reply.
                                    if (getActivity() != null) {
                                        exitGame();
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 预备动画
     */
    private void playReadyText() {
        // Builds a centered text view for the ready animation and starts playCountDown once that
        // animation ends.
        LogHelper.i(TAG, "playReadyText");
        // The ready text is added to the rl container, on top of the paused video.
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl);
        final TextView readyText = new TextView(getActivity());
        readyText.setText(getResources().getString(R.string.ysln_course_start_ready_text));
        readyText.setTextSize(36);
        readyText.setTextColor(Color.WHITE);
        // Stored in the allAnim field. ViewHelper.setTextAnimator drives the text animation and
        // calls the listener when it ends.
        allAnim = new AnimatorSet();
        ViewHelper.setTextAnimator(allAnim, readyText, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                readyText.setVisibility(View.GONE);
                playCountDown();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the text is centered in rl.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        rl.addView(readyText, params);
    }

    /**
     * 消灭星星开始动画
     */
    private void playCountDown() {
        // Runs after the ready text ends. When the countdown finishes, the video is resumed.
        LogHelper.i("WRTAG", "playCountDown");
        simpleCountDownV2.setVisibility(View.VISIBLE);
        // A countdown that is already running is left alone, so the finish handler is not
        // replaced.
        if (!simpleCountDownV2.isRunning()) {
            // The countdown length in seconds comes from the RobustParser setting.
            simpleCountDownV2.setWholeTimeSecond(RobustParser.getInstance().getSkipPutPatternCountDown());
            simpleCountDownV2.setCountDownListener(new SimpleCountDownV2.OnCountDownListener() {
                @Override
                public void onTick(int secondsUntilFinished) {
                }

                // Resumes the paused video, hides the cover and dim overlay, and posts status 2.
                // Clearing isAnimRunning lets later buffering show the loading overlay again.
                @Override
                public void onFinish() {
                    bizGSYVideoPlayer.onVideoResume();
                    LogHelper.i("WRTAG", "onVideoResume");
                    ivCoverImage.setVisibility(View.INVISIBLE);
                    vCountDown.setVisibility(View.GONE);
                    EventBusEvents.VideoPlayerStateEvent playingEvent = new EventBusEvents.VideoPlayerStateEvent();
                    playingEvent.status = 2;
                    EventBusManager.post(playingEvent);
                    // Cancels the countdown once it has finished.
                    simpleCountDownV2.cancelCountdown();
                    isAnimRunning = false;
                }
            });
            simpleCountDownV2.startCountDown();
        }
    }


    /**
     * Pauses the shared player through GSYVideoManager's static call whenever the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        GSYVideoManager.onPause();
    }

    /**
     * Resumes the shared player through GSYVideoManager's static call on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        GSYVideoManager.onResume();
    }

    //设置loading状态
    private void setLoadingStatus(int status, int progress) {
        // Returns without effect if called before both loading views are looked up.
        if (bgLoading == null || loadingView == null) {
            return;
        }
        // Statuses 0 and 1 show the overlay with the given progress, 2 hides it, 3 shows it with
        // view status 1, and any other value leaves it unchanged.
        switch (status) {
            case 0:
            case 1:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setStatus(0, progress);
                break;
            case 2:
                bgLoading.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                break;
            case 3:
                bgLoading.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.setStatus(1, 0);
                break;
            default:
                break;
        }
    }


    /**
     * Forwards a playback position, in milliseconds, to the course service and to the portrait
     * icon fragment.
     */
    private void handleTimeline(final long currentPosition, final long duration) {


        // Skipped once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }
        YSLNCourseService.getInstance().onTimelineProcess(currentPosition, duration);
        // The component's fragment is cast to the portrait type, since the component was added in
        // onViewCreated for this portrait screen.
        if (justDanceIconComponent != null) {
            ((JustDancePortraitIconFragment) justDanceIconComponent.getFragment()).handleTimeline(currentPosition, duration);
        }
    }

    /**
     * Runs on the main thread, so mirroring can change the player view directly. It overrides the
     * mirror setting applied on first play.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.MirrorVideoEvent event) {
        if (bizGSYVideoPlayer != null) {
            bizGSYVideoPlayer.mirror(event.isMirror);
        }
    }

    /**
     * Stops the video, releases players and leaves the event bus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached and the field cleared, so no late player callback reaches this
        // fragment through it.
        if (gsyManager != null) {
            gsyManager.release();
            gsyManager.setGSYListener(null);
            gsyManager = null;
        }
        // Pairs with the registration in initData.
        EventBusManager.unregister(this);
        LogHelper.i("WRTAG", TAG + " onDestroy");
        if (gsyManager != null) {
            gsyManager.release();
        }
        // Cancels the countdown so its finish callback cannot resume the video after teardown.
        if (simpleCountDownV2 != null) {
            simpleCountDownV2.setVisibility(View.GONE);
            simpleCountDownV2.cancelCountdown();
        }
        isAnimRunning = false;
        isCountDownAnimStarted = false;
        // Also releases any other player held by the GSY manager.
        GSYVideoManager.releaseAllVideos();
    }

    /**
     * 初始化播放器涂色部分
     */
    private void initPlayerView(LoginModel curLogin, int index) {
        // Both slot lists are built here in slot order on the first server reply. updatePlayerView
        // then takes its else branch on every later reply.
        if (tvPlayerScoreList == null) {
            tvPlayerScoreList = new ArrayList<>();
            tvPlayerScoreList.add(tvPlayerScore1);
            tvPlayerScoreList.add(tvPlayerScore2);
            tvPlayerScoreList.add(tvPlayerScore3);
            tvPlayerScoreList.add(tvPlayerScore4);
        }
        if (rivPlayAvaterList == null) {
            rivPlayAvaterList = new ArrayList<>();
            rivPlayAvaterList.add(ivPlayerAvater1);
            rivPlayAvaterList.add(ivPlayerAvater2);
            rivPlayAvaterList.add(ivPlayerAvater3);
            rivPlayAvaterList.add(ivPlayerAvater4);
        }

        // Users without a color keep a blank slot. Otherwise the avatar is shown without a score,
        // with userColor prefixed by # if needed: FF5A5A becomes #FF5A5A.
        if (!TextUtils.isEmpty(curLogin.userColor)) {
            String curColor = curLogin.userColor;
            if (!curLogin.userColor.contains("#")) {
                curColor = "#" + curLogin.userColor;
            }
            showPlayerView(index, curLogin.avatarUrl, 0, false, curLogin.userId, curColor);
        }
    }

    /**
     * 更新拉取到的玩家数据
     *
     * @param userList
     */
    private void updatePlayerView(List<LoginModel> userList) {
        // Null or empty lists leave the slots as they are.
        if (userList == null || userList.isEmpty()) {
            return;
        }
        // Orders the players by LoginModel's natural order, so each player lands in the same slot
        // on every reply.
        Collections.sort(userList);
        // On the first reply, avatars are shown without scores. Later replies fill all four slots
        // with scores.
        if (tvPlayerScoreList == null && rivPlayAvaterList == null) {
            for (int index = 0; index < userList.size(); index++) {
                LoginModel curLogin = userList.get(index);
                LogHelper.i("WRTAG", "playerViewList == null updatePlayerView : " + curLogin.avatarUrl);
                initPlayerView(curLogin, index);
            }
        } else {
            // The four slots are walked by index. Slots past the end of the list are blanked
            // through user id 0.
            for (int i = 0; i < 4; i++) {
                if (i < userList.size()) {
                    LoginModel curLogin = userList.get(i);
                    LogHelper.i("WRTAG", "playerViewList != null updatePlayerView : " + curLogin.avatarUrl);
                    // A player lacking battle data or a color keeps whatever the slot showed
                    // before.
                    if (curLogin.danceOnlineBattleData == null || TextUtils.isEmpty(curLogin.userColor)) {
                        continue;
                    }
                    String curColor = curLogin.userColor;
                    if (!curLogin.userColor.contains("#")) {
                        curColor = "#" + curLogin.userColor;
                    }
                    showPlayerView(i, curLogin.avatarUrl, curLogin.danceOnlineBattleData.courseScore, true, curLogin.userId, curColor);
                } else {
                    // A user id of 0 makes showPlayerView hide both the avatar and the score in
                    // that slot.
                    showPlayerView(i, "", 0, false, 0, "");
                }
            }
        }
    }

    /**
     * Paints one slot, which must be from 0 to 3. Nothing happens until the slot lists exist, or
     * once the activity is finishing or destroyed.
     */
    private void showPlayerView(int index, String headImage, float score, boolean showScore, int userId, String color) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        if (tvPlayerScoreList != null && rivPlayAvaterList != null) {
            // User id 0 marks an empty slot and hides it.
            if (userId != 0) {
                rivPlayAvaterList.get(index).setVisibility(View.VISIBLE);
                // The score label is hidden only for a negative score.
                tvPlayerScoreList.get(index).setVisibility(score >= 0 ? View.VISIBLE : View.INVISIBLE);
                // Hashing both sides and comparing the digests tells whether this slot is the
                // signed-in user, since equal strings give equal digests.
                if (MD5Utils.getMd5Value(LoginController.getUserId()).equals(MD5Utils.getMd5Value("" + userId))) {
                    // The own slot gets a colored background for its score. When scores are shown,
                    // it also gets a 4-pixel avatar border in the same color.
                    ViewHelper.setColorDrawable(tvPlayerScoreList.get(index), color, 4);
                    if (showScore) {
                        rivPlayAvaterList.get(index).setBorderColor(Color.parseColor(color));
                        rivPlayAvaterList.get(index).setBorderWidth(4f);
                    }
                } else {
                    // Other players' labels get a transparent background and, when scores are
                    // shown, a transparent avatar border.
                    tvPlayerScoreList.get(index).setBackgroundColor(getResources().getColor(R.color.transparent));
                    if (showScore) {
                        rivPlayAvaterList.get(index).setBorderColor(getResources().getColor(R.color.transparent));
                    }
                }
                if (showScore) {
                    // Shows the score truncated to an integer: 87.6 becomes "87".
                    tvPlayerScoreList.get(index).setText(String.valueOf((int) score));
                }
                // The default avatar is used as the placeholder while the image loads.
                ImageManager.loadPlaceHolder(getActivity(), headImage, rivPlayAvaterList.get(index), R.drawable.default_avater_male);
            } else {
                // Both views become INVISIBLE, not GONE, so the other slots keep their places.
                rivPlayAvaterList.get(index).setVisibility(View.INVISIBLE);
                tvPlayerScoreList.get(index).setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * 1.更新进度条长度
     * 2.根据实时百分比，判断是否显示新的星星，展示星星相关动画及音效
     *
     * @param percent
     */
    public void showStarByPercent(float percent, boolean isShowProgress) {
        // Each star lights once: its tag is set after it first shows, so crossing the same stage
        // again adds no new animation or sound.
        LogHelper.i("WRTAG", "percent : " + percent);
        // Below the first stage, the value is doubled: 0.05 becomes 0.10.
        if (percent < stageOne) {  //0-10%
            percent = percent * 2;
        } else if (percent >= stageOne && percent < stageTwo) {  // 10%-20%
            // Inside the middle stages, 0.1 is added: 0.25 becomes 0.35, and 0.75 becomes 0.85.
            percent = 0.1f + percent;
            // A star at a higher stage can light without the lower ones if the score jumps past
            // them.
            if (star1.getTag() == null) {
                star1.setVisibility(View.VISIBLE);
                doStarScale(star1, 0, 1f, null);
                star1.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageTwo && percent < stageThree) {  //20%-40%
            percent = 0.1f + percent;
            if (star2.getTag() == null) {
                star2.setVisibility(View.VISIBLE);
                doStarScale(star2, 0, 1f, null);
                star2.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageThree && percent < stageFour) { //40%-60%
            percent = 0.1f + percent;
            if (star3.getTag() == null) {
                star3.setVisibility(View.VISIBLE);
                doStarScale(star3, 0, 1f, null);
                star3.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageFour && percent < stageFive) {   //60%-80%
            percent = 0.1f + percent;
            if (star4.getTag() == null) {
                star4.setVisibility(View.VISIBLE);
                doStarScale(star4, 0, 1f, null);
                star4.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_star);
            }
        } else if (percent >= stageFive) {  //> 80%
            // The fifth star plays the complete sound. 1.5 seconds later, all five stars shrink
            // together and grow back when the fifth star's shrink ends.
            if (star5.getTag() == null) {
                star5.setVisibility(View.VISIBLE);
                doStarScale(star5, 0, 1f, null);
                star5.setTag(true);
                starMediaPlayer.startByRaw(getContext(), R.raw.ysca_score_complete);

                star5.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStarScale(star1, 1f, 0, null);
                        doStarScale(star2, 1f, 0, null);
                        doStarScale(star3, 1f, 0, null);
                        doStarScale(star4, 1f, 0, null);
                        doStarScale(star5, 1f, 0, new StarScaleListener() {
                            @Override
                            public void onAnimationEnd() {
                                doStarScale(star1, 0, 1f, null);
                                doStarScale(star2, 0, 1f, null);
                                doStarScale(star3, 0, 1f, null);
                                doStarScale(star4, 0, 1f, null);
                                doStarScale(star5, 0, 1f, null);
                            }
                        });
                    }
                }, 1500);
            }
            // At or above the last stage, the adjusted value is pinned at 1, so the bar would be
            // full.
            percent = 1f;
        }

        // The adjusted value goes to the bar only when asked. The score event handler passes
        // false, so there only the stars change.
        if (isShowProgress) {
            // Uses the kcal_score_pb view, the same one held in progressBar; it is set to a value
            // from 0 to 100.
            ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.kcal_score_pb);
            pb.setProgress((int) (percent * 100));
            pb.setMax(100);
        }
    }

    /**
     * 星星的缩放动画
     *
     * @param star
     * @param start
     * @param end
     */
    public void doStarScale(final View star, float start, float end, StarScaleListener listener) {
        // Scales the view on both axes together from start to end over 800 ms. The listener, when
        // given, runs after the animation ends.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(star, "scaleX", start, end);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(star, "scaleY", start, end);
        // This local set is separate from the allAnim field, so star animations do not replace the
        // ready text animation.
        AnimatorSet allAnim = new AnimatorSet();
        allAnim.playTogether(scaleX, scaleY);
        allAnim.setDuration(800);
        allAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The listener is optional; the fifth star uses it to chain the grow-back after
                // the shrink.
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        allAnim.start();
    }

    /**
     * Adds each score event to the total, then updates the bar and the stars.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        curScore += event.score;
        // The bar is scaled against the full-bar score: 425 of 850 gives 50. With
        // fullProgressScore still 0, any positive score divides to infinity, and the cap below
        // turns it into 100.
        int percent = (int) ((curScore * 100 / fullProgressScore));
        // Capped at 100 because the bar fills before full marks are reached.
        percent = percent > 100 ? 100 : percent;
        progressBar.setProgress(percent);
        // The stars use full marks instead: 425 of 1000 gives 0.425, which falls in the third
        // stage and lights star 3.
        float starPercent = curScore / fullMarksScore;
        starPercent = starPercent > 1 ? 1 : starPercent;
        // Passes false so the bar value set above is kept.
        showStarByPercent(starPercent, false);
    }

    /**
     * 给服务器实时上报结果，同时拉取最新结果
     */
    private void postResult() {
        // Stops the repeating loop once the page is finishing or the activity is gone, since the
        // postDelayed below is then never reached.
        if (isStartFinish || getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
            return;
        }
        // Builds the report from the common fields plus the score and playback state.
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        // An empty DanceCompleteDataModel is sent as JSON under danceCompleteInfo.
        DanceCompleteDataModel info = new DanceCompleteDataModel();
        map.put("courseScore", String.valueOf(curScore));
        String infoJson = GsonManager.toJson(info);
        map.put("danceCompleteInfo", infoJson);
        map.put("gameId", String.valueOf(YSLNCourseService.getInstance().getGameId()));
        // Converts lastCurrentPos to seconds: 45300 ms becomes 45.3.
        map.put("ts", String.valueOf(lastCurrentPos / 1000f));
        map.put("roomId", String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        // The server echoes this timestamp back in the reply, and it is used to order replies.
        map.put("requestTS", String.valueOf(System.currentTimeMillis()));

        // The reply carries every player's status and is used to repaint the player slots.
        BizRequest.getInstance().reportLNDanceInfo(map, new RequestListener<BaseModel<YSLNPlayerStatusModel>>() {
            @Override
            public void onResponse(BaseModel<YSLNPlayerStatusModel> yslnPlayerStatusModelBaseModel) {
                // Any missing or illegal layer, down to the user list, drops the reply.
                if (ObjectHelper.isIllegal(yslnPlayerStatusModelBaseModel) || yslnPlayerStatusModelBaseModel.isIllegal()
                        || ObjectHelper.isIllegal(yslnPlayerStatusModelBaseModel.data)
                        || ObjectHelper.isIllegal(yslnPlayerStatusModelBaseModel.data.userList)) {
                    return;
                }
                // A reply that arrives after the activity is finishing or destroyed is ignored.
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing()) {
                    return;
                }
                // Only a reply newer than the last applied one is painted, so a slow older reply
                // cannot overwrite fresher scores.
                if (yslnPlayerStatusModelBaseModel.data.requestTS > postResultRequestTs) {
                    updatePlayerView(yslnPlayerStatusModelBaseModel.data.userList);
                    postResultRequestTs = yslnPlayerStatusModelBaseModel.data.requestTS;
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.i(TAG, "reportDanceInfo onFailure " + throwable);
            }
        });
        // Queues the next round five seconds from now, whether or not this request has answered.
        handler.postDelayed(runnable, POST_INTERVAL);
    }

    //结束页面
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSLNFinishPage event) {
        // Only a finish event naming this activity closes the page, and then the report loop
        // stops.
        LogHelper.i(TAG, "YSLNFinishPage event : " + event.pageName);
        // Events that arrive while the fragment is detached, or while the activity is already
        // going away, are ignored.
        if (getActivity() == null) {
            return;
        }

        if (getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }

        // Events naming other pages are ignored.
        if ("YSLNCourseActivity".equals(event.pageName)) {
            getActivity().finish();
            isStartFinish = true;
        }
    }


    /**
     * 收到错误码A1214时退出页面
     *
     * @param event
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSLNRecieveErrCode event) {
        // Sticky, so a code posted before this fragment registered is still delivered at
        // registration.
        LogHelper.i(TAG, "YSLNRecieveErrCode event : " + event.errCode);
        // Empty codes are skipped, as are events arriving while the activity is detached or going
        // away; a skipped sticky event stays in place.
        if (TextUtils.isEmpty(event.errCode)) {
            return;
        }
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
            return;
        }
        // Only A1214 has an effect. Any other code stays sticky and is left as it is.
        if (event.errCode.equals("A1214")) {
            // Removed first, so the same sticky event is not delivered again to a later
            // subscriber.
            EventBusManager.removeSticky(event);
            YSLNCourseService.getInstance().exitOnlineBattle(getActivity());
            getActivity().finish();
            return;
        }

    }

    /**
     * Guards exitGame so that only one exit request runs at a time.
     */
    private boolean isRequstingExitCourse = false;

    /**
     * Asks the server to leave the game. On a valid reply, it returns to the room scene and closes
     * this activity.
     */
    private void exitGame() {
        // Repeated taps while a request is running are ignored.
        if (isRequstingExitCourse) {
            return;
        }
        isRequstingExitCourse = true;
        LogHelper.i(TAG, "exitGame");
        // The request carries the game and room ids plus a client timestamp.
        final Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("gameId", String.valueOf(YSLNCourseService.getInstance().getGameId()));
        map.put("roomId", String.valueOf(YSLNCourseService.getInstance().getRoomId()));
        map.put("requestTS", String.valueOf(System.currentTimeMillis()));
        // Every failing path resets the guard and shows a toast, so the user can try again.
        BizRequest.getInstance().exitGame(map, new RequestListener<BaseModel<YSLNRoomCommonResponse>>() {
            @Override
            public void onResponse(BaseModel<YSLNRoomCommonResponse> yslnRoomCommonResponseBaseModel) {
                // A missing reply gets the generic failure toast.
                if (ObjectHelper.isIllegal(yslnRoomCommonResponseBaseModel)) {
                    isRequstingExitCourse = false;
                    ToastManager.show(BizApplication.getInstance(), "退出跳舞失败，请重试");
                    return;
                } else if (yslnRoomCommonResponseBaseModel.isIllegal()) {
                    // An illegal reply shows the server's own hint instead of the generic message.
                    ToastManager.show(BizApplication.getInstance(), yslnRoomCommonResponseBaseModel.getHint());
                    isRequstingExitCourse = false;
                    return;
                } else if (ObjectHelper.isIllegal(yslnRoomCommonResponseBaseModel.data)
                        || ObjectHelper.isIllegal(yslnRoomCommonResponseBaseModel.data.room)
                        || ObjectHelper.isIllegal(yslnRoomCommonResponseBaseModel.data.room.userList)) {
                    // A reply without room data or a user list also counts as a failure.
                    isRequstingExitCourse = false;
                    ToastManager.show(BizApplication.getInstance(), "退出跳舞失败，请重试");
                    return;
                }
                LogHelper.i(TAG, "exitGame onResponse");
                // Hands the returned room data to the course service with status 7 before entering
                // the room scene.
                YSLNCourseService.getInstance().setUpdateHttpStatus(yslnRoomCommonResponseBaseModel.data, 7);
                // Without an attached activity, the guard stays set and the page is not closed.
                if (getActivity() != null) {
                    YSLNCourseService.getInstance().enterRoomScene(getActivity(), true);
                    getActivity().finish();
                    isRequstingExitCourse = false;
                    isStartFinish = true;
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Network failures reset the guard and show the generic toast.
                LogHelper.i(TAG, "exitGame onFailure " + throwable);
                ToastManager.show(BizApplication.getInstance(), "退出跳舞失败，请重试");
                isRequstingExitCourse = false;
            }
        });
    }

    /**
     * Supplies the layout that onCreateView inflates.
     */
    public int getLayoutId() {
        return R.layout.fragment_ysln_portrait_main;
    }

    /**
     * Callback that doStarScale runs after a scale animation ends; the fifth star uses it to chain
     * the shrink and grow-back.
     */
    public interface StarScaleListener {
        void onAnimationEnd();
    }
}
