/*
 * Coordinates a single training course for the whole process through one lazily created instance.
 * Starting a course asks for storage and camera permission, stores the model, gets pre-signed
 * resource URLs and downloads them, and only then creates the scene controller and course
 * controller and hands the model to `courseDidLoad`. While a course runs, UI and timeline
 * callbacks are passed to the course controller's current motion controller, and each one returns
 * quietly when no course or motion is loaded. Background music starts once the pose adjustment
 * completes and keeps reshuffling the course's audio list. EventBus handlers toggle or pause that
 * music and advance TC motions, and exiting or aborting clears the controllers and the model
 * together.
 */
package com.rennorel.android.biz.course.discipline;

import android.Manifest;
import android.content.Context;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.controller.ITimeline;
import com.rennorel.android.biz.course.controller.scene.BaseCourseSceneController;
import com.rennorel.android.biz.course.discipline.controller.CourseController;
import com.rennorel.android.biz.course.model.AudioModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.PreSignUrlUtil;
import com.rennorel.android.components.exercise.ExerciseDataLogger;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MediaPlayerHelper;
import com.rennorel.android.core.MediaProgressListener;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 训练相关（功能），统筹总对象
 */
public class CourseService implements ICourseService, ITimeline {
    public final static String TAG = "CourseService";
    /**
     * Created only once resources are ready (download completed, resources already present, or
     * recovery) and set to null by `exitAndClean` and `puttingPatternAbort`; most forwarding
     * methods return early while it is null.
     */
    CourseController mCourseController;
    /**
     * Created and cleared at the same points as `mCourseController`; `exitAndClean` and
     * `puttingPatternAbort` do nothing unless both are non-null.
     */
    public BaseCourseSceneController mBaseCourseSceneController;
    /**
     * Assigned in the permission-granted callback before the download starts, so `currentCourse()`
     * already returns the model while loading, even though `mCourseController` is still null.
     */
    private CourseModel mCourseModel;
    /**
     * Released and cleared by `releaseDownLoad`.
     */
    private CloudDownLoadManager mCloudDownLoadManager;
    //防止。reqToDown接口回调重复回调时重复启动下载
    boolean isProcessingDownloadRes = false;
    /**
     * Created lazily on the first download and reused for later courses until `releaseDownLoad`
     * releases it.
     */
    private PreSignUrlUtil mPreSignUrlUtil;
    //背景音乐播放
    private MediaPlayerHelper bgmPlayer;
    /**
     * Reset to true whenever a new player is created; the `BgmSwitch` event flips it and stores it
     * under "bgmWhetherPlay".
     */
    public boolean bgmSwitch = true;
    /**
     * Holds the track currently playing after `startBGM` has removed it from the list; the next
     * `startBGM` call puts it back after picking, so it is never picked twice in a row.
     */
    public AudioModel bgmRandom;

    private CourseService() {
        EventBusManager.register(this);
    }

    /**
     * Completion needs no handling here; only progress is passed on.
     */
    @Override
    public void onTimelineComplete() {

    }

    /**
     * Progress ticks are passed to the course controller and dropped while no course is loaded.
     */
    @Override
    public void onTimelineProcess(long currentMs, long length) {
        if (mCourseController == null) {
            return;
        }
        mCourseController.onTimelineProcess(currentMs, length);
    }

    /**
     * The holder class is initialized on the first `getInstance` call, and Java runs class
     * initialization once, so the instance is built lazily and only once, even with concurrent
     * callers.
     */
    private static class SingletonHolder {
        private static final CourseService INSTANCE = new CourseService();
    }

    public static final CourseService getInstance() {
        return CourseService.SingletonHolder.INSTANCE;
    }

    /**
     * 运动暂停
     */
    @Override
    public void pauseMotion(BaseActivity activity, MoreDialog.MoreListener mListener) {
        // Both controllers must exist; unlike resume, nothing is posted when no course is active.
        if (mBaseCourseSceneController == null || mCourseController == null) {
            LogHelper.i(TAG, "there`s no course in training right now");
            return;
        }
        // Listeners get the pause event before the More scene opens and before the motion
        // controller is told it paused.
        EventBusManager.post(new EventBusEvents.MotionPauseEvent());
        // 展示更多
        mBaseCourseSceneController.enterMoreScene(activity, mListener);
        mCourseController.currentMotionController.motionDidPaused();
    }

    /**
     * 运动恢复
     */
    @Override
    public void resumeMotion() {
        // The resume event is posted even when no course is loaded, before the null checks.
        EventBusManager.post(new EventBusEvents.MotionResumeEvent());
        if (mCourseController == null) {
            return;
        }
        if (mCourseController.currentMotionController == null) {
            return;
        }
        mCourseController.currentMotionController.motionDidResumed();
    }

    /**
     * 进入下一个动作
     */
    @Override
    public void enterNextMotion() {
        // `getCurrentMotionName` never returns null, so the log line is built safely before the
        // controller check.
        LogHelper.i(TAG, getCurrentMotionName() + " enterNextMotion");
        if (mCourseController == null) {
            LogHelper.i(TAG, "there`s no course in training right now");
            return;
        }

        // Kcal and, for video courses, the elapsed countdown are recorded for the current motion
        // before the controller is asked to move to the next one.
        mCourseController.dataLogger.saveCurrentMotionKcal();

        if (mCourseModel != null && mCourseModel.isVideoDiscipline()) {
            if (currentMotion() != null) {
                mCourseController.dataLogger.saveCurrentMotionVideoInfo(currentMotion().countdownHasGone);
            }
        }

        mCourseController.courseShouldEnterNextMotion();
    }

    /**
     * 当前动作名称
     */
    public String getCurrentMotionName() {
        // Returns fixed text rather than null so callers can put it straight into log lines.
        if (currentMotion() == null) {
            return "getCurrentMotionName Error";
        }
        return currentMotion().motionName;
    }

    /**
     * 退出训练
     *
     * @param complete：是否动作全部完成
     */
    @Override
    public void exitCourse(boolean complete) {

        // A missing controller is only logged; `exitAndClean` then returns on its own check, and
        // the music below is still stopped.
        if (mCourseController == null) {
            LogHelper.i(TAG, "there`s no course in training right now");
        }

        exitAndClean(complete);

        // The music is stopped here and not in `exitAndClean`, so exits that call `exitAndClean`
        // directly leave the player running.
        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer = null;
        }
    }

    @Override
    public MotionModel currentMotion() {
        // Returns null when there is no course or no current motion controller; `isLastMotion`,
        // the index helpers and the orientation getters depend on this null.
        if (mCourseController == null) {
            return null;
        }
        if (mCourseController.currentMotionController == null) {
            return null;
        }
        return mCourseController.currentMotionController.model;
    }

    @Override
    public CourseModel currentCourse() {
        return mCourseModel;
    }

    /**
     * 当前课程是TC课
     */
    public boolean isTC() {
        // A `courseStyle` of 3 is what this class treats as TC, the same test `exitAndClean` uses
        // to decide how to unload.
        if (mCourseModel == null) {
            return false;
        }
        return (mCourseModel.courseStyle == 3);
    }

    /**
     * 当前课程是否为悟空课程
     */
    public boolean isWuKong() {
        if (mCourseModel == null) {
            return false;
        }
        return mCourseModel.isWuKong();
    }

    /**
     * 当前课程为教学视频
     */
    public boolean isVideoDiscipline() {
        if (mCourseModel == null) {
            return false;
        }
        return mCourseModel.isVideoDiscipline();
    }

    public boolean isCurrentMotionPortrait() {
        // Because `getScreenOrientation` returns 1 when no motion is loaded, having no motion
        // counts as portrait.
        return getScreenOrientation() == 1;
    }


    public int getScreenOrientation() {
        MotionModel model = currentMotion();
        if (model == null) {
            return 1;
        }

        return model.getScreenOrientation();
    }

    @Override
    public void puttingPatternAdjustingCompleted() {
        // The motion controller is told first; music is considered only when the course has a
        // non-empty audio list.
        if (mCourseController == null) {
            return;
        }
        if (mCourseController.currentMotionController == null) {
            return;
        }
        mCourseController.currentMotionController.motionPuttingPatternDidAdjustingCompleted();

        if (null != mCourseModel && mCourseModel.audioList != null && mCourseModel.audioList.size() > 0) {
            if (bgmPlayer == null) {
                bgmPlayer = new MediaPlayerHelper();
                bgmSwitch = true;
                // The first track is `audioList.get(0)` with no shuffle and without setting
                // `bgmRandom`; on completion the whole course list goes to `startBGM`, which
                // changes that list in place from then on.
                bgmPlayer.startByFile(BizApplication.getInstance(), mCourseModel.audioList.get(0).ossFileId, new MediaProgressListener() {
                    @Override
                    public void onProgress(long currentPosition, long total) {
                    }

                    @Override
                    public void onCompletion() {
                        startBGM(BizApplication.getInstance(), mCourseModel.audioList);
                    }
                });
                // Plays at 35% on both channels so the music sits under the other course audio.
                bgmPlayer.seVolumeSize(0.35f, 0.35f);
                // Saves the "playing" preference so a later `userPresent` key event resumes the
                // music.
                SPManager.getInstance().putBoolean(BizApplication.getInstance(), "bgmWhetherPlay", true);
            }
        }
    }

    /**
     * Picks the next track and mutates the shared list. The track just picked is removed and kept
     * in `bgmRandom`, and the previously held track is added back after the pick. With [A, B]
     * after A's first play: shuffle gives, say, [B, A], B plays, and the list becomes [A] with B
     * held. Next call: A plays, B is added back, and the list becomes [B] with A held. Tracks
     * therefore alternate, and a single track keeps replaying through the empty-list branch.
     */
    private void startBGM(final Context context, final List<AudioModel> audioList) {
        //只有一首时列表已被取空，放回上一首
        if (audioList.isEmpty() && bgmRandom != null) {
            // A one-track list is empty after its first pick, so the held track is moved back (and
            // the hold cleared) before shuffling.
            audioList.add(bgmRandom);
            bgmRandom = null;
        }
        //随机打乱
        Collections.shuffle(audioList);
        //取第一首播放
        final AudioModel am = audioList.get(0);

        // Added at the end after the pick, so it cannot be chosen this round but returns to the
        // pool; index 0 is still the picked track, which is then held and removed.
        if (bgmRandom != null) {
            audioList.add(bgmRandom);
        }

        // If the player was cleared by an exit or abort between tracks, nothing plays, but the
        // list and `bgmRandom` still rotate.
        if (bgmPlayer != null) {
            bgmPlayer.startByFile(context, am.ossFileId, new MediaProgressListener() {
                @Override
                public void onProgress(long currentPosition, long total) {

                }

                @Override
                public void onCompletion() {
                    startBGM(context, audioList);
                }
            });
        }
        //记录当前的数据
        bgmRandom = audioList.get(0);
        //移除
        audioList.remove(0);
    }

    @Override
    public void animationPlayingCompleted() {
        // Passed to the current motion controller only when one exists.
        if (mCourseController == null) {
            return;
        }
        if (mCourseController.currentMotionController == null) {
            return;
        }
        mCourseController.currentMotionController.motionAnimationDidPlayingCompleted();
    }

    @Override
    public void userPositionIsLocated() {
        // Uses the track-safe name getter so the log works even with no course loaded.
        LogHelper.i(TAG, getInstance().getCurrentMotionName() + " userPositionIsLocated");
        if (mCourseController == null) {
            return;
        }
        if (mCourseController.currentMotionController == null) {
            return;
        }
        mCourseController.currentMotionController.motionUserPositionIsLocated();
    }

    /**
     * Compares the current motion's position with the last index. With no current motion,
     * `indexOf` returns -1 (if the list holds no null entries), which never equals `size - 1` for
     * a non-empty list.
     */
    public boolean isLastMotion() {
        CourseModel currentCourse = CourseService.getInstance().currentCourse();
        if (ObjectHelper.isIllegal(currentCourse)) {
            return false;
        }
        List<MotionModel> motionList = currentCourse.motionList;
        if (ObjectHelper.isIllegal(motionList)) {
            return false;
        }
        int currentIndex = motionList.indexOf(CourseService.getInstance().currentMotion());
        boolean isLastMotion = (currentIndex == (motionList.size() - 1));
        return isLastMotion;
    }

    @Override
    public void didUpdateImage(ProxyFrame proxyFrame, int startFrameOrder) {
        // Frame updates are dropped while no motion controller is loaded.
        if (mCourseController == null) {
            return;
        }
        if (mCourseController.currentMotionController == null) {
            return;
        }
        mCourseController.currentMotionController.motionShouldUpdateImage(proxyFrame, startFrameOrder);
    }

    @Override
    public void startCourseWithMotion(MotionModel motionModel) {
        // Wraps a single motion in a one-item course; `sourceType` 1 marks it as single-motion and
        // survives the normalization in `startCourseWithModel`.
        CourseModel courseModel = new CourseModel();
        courseModel.screen = motionModel.screen;
        courseModel.sourceType = 1;//单个动作
        ArrayList<MotionModel> motionList = new ArrayList<>();
        motionList.add(motionModel);
        courseModel.motionList = motionList;
        courseModel.owned = motionModel.owned;
        startCourseWithModel(courseModel);
    }

    @Override
    public void startCourseWithModel(final CourseModel courseModel) {
        // A null model is logged and ignored; `startWuKong` relies on this when the response has
        // no data.
        if (courseModel == null) {
            LogHelper.i(TAG, "startCourseWithModel model is null");
            return;
        }
        // A second call arriving within the fast-double-click window is dropped before any state
        // changes.
        if (DisplayUtils.isFastDoubleClick()) {
            // 防止重复调用
            return;
        }
        // Set before permissions are asked; `exitAndClean` sets it back to false.
        BizCache.getInstance().setMainProcessRunning(true);
        String[] list = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        AcpOptions options = new AcpOptions.Builder().setPermissions(list).build();
        // Everything after this point runs only if storage and camera permissions are granted; on
        // denial nothing is stored or started.
        Acp.getInstance(BizApplication.getInstance()).request(options, new AcpListener() {
            @Override
            public void onGranted() {
                // Any `sourceType` other than 1 is forced to 0; for example, 2 becomes 0, while 1
                // (single motion) is kept.
                if (courseModel.sourceType != 1) {//非单个动作
                    courseModel.sourceType = 0;
                }

                // Stored before the download so `currentCourse` and the `isTC`-style getters work
                // while the loading indicator is shown.
                mCourseModel = courseModel;
                startDownload(courseModel);
                // Kcal totals restart for every course that gets past permissions, even before
                // resources arrive.
                KcalCalculateManager.getInstance().reset();
            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        });
    }

    @Override
    public void recoverCourseWithModel(final Context c, final CourseModel courseModel) {
        // Proceeds only when the exercise logger has saved data to recover from. Unlike
        // `startCourseWithModel`, there is no double-click guard, no main-process flag and no
        // download step.
        if (new ExerciseDataLogger().hasRecoverData() == false) {
            return;
        }
        if (courseModel == null) {
            LogHelper.i(TAG, "startCourseWithModel model is null");
            return;
        }
        if (c == null) {
            LogHelper.i(TAG, "context is null");
            return;
        }

        String[] list = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        AcpOptions options = new AcpOptions.Builder().setPermissions(list).build();
        Acp.getInstance(BizApplication.getInstance()).request(options, new AcpListener() {
            @Override
            public void onGranted() {
                if (courseModel.sourceType != 1) {//非单个动作
                    courseModel.sourceType = 0;
                }

                mCourseModel = courseModel;
                // Controllers are created right away and `courseDidLoad` receives true, telling
                // the controller this is a recovered course.
                mBaseCourseSceneController = new BaseCourseSceneController();
                mCourseController = new CourseController();
                mCourseController.courseDidLoad(courseModel, true);
            }

            @Override
            public void onDenied(List<String> permissions) {

            }
        });
    }

    @Override
    public void markMotionStatus(boolean isFinished) {
        // Marks the current motion finished or not; for video courses it also saves the elapsed
        // countdown through the data logger.
        MotionModel model = currentMotion();
        if (model != null) {
            model.isFinished = isFinished;
        }

        if (mCourseModel != null && mCourseModel.isVideoDiscipline()) {
            if (currentMotion() != null && mCourseController.dataLogger != null) {
                mCourseController.dataLogger.saveCurrentMotionVideoInfo(currentMotion().countdownHasGone);
            }
        }

    }


    /**
     * Either loads the course directly or downloads first. The UI sees a loading event when
     * signing starts and a cleared loading event on every outcome.
     */
    private void startDownload(final CourseModel courseModel) {
        // Returns without loading when there is nothing to download or a download is already in
        // progress; a course with no resource URLs gets no controllers from this path.
        if (courseModel == null || courseModel.resourceUrlList == null || courseModel.resourceUrlList.isEmpty()
                || isProcessingDownloadRes) {
            LogHelper.i(TAG, "startDownload courseModel == null || courseModel.resourceUrlList == null");
            return;
        }
        // Set before the asynchronous signing call, so a second `startDownload` made while signing
        // or downloading is ignored.
        isProcessingDownloadRes = true;
        if (mPreSignUrlUtil == null) {
            mPreSignUrlUtil = new PreSignUrlUtil();
        }
        // There are three outcomes: signing produced URLs to download, signing produced nothing,
        // or the resources are already local.
        mPreSignUrlUtil.getPreSignedUrl(courseModel.resourceUrlList, new PreSignUrlUtil.PreSignUrlListener() {
            @Override
            public void startPreSign() {
                // EventBus posts and controller creation in these callbacks all go through
                // `UIHandler.post`, so they run on the UI thread.
                UIHandler.post(() -> {
                    LogHelper.i(TAG, "startDownload getPreSignedUrl onStart");
                    EventBusEvents.LoadingEvent loadingEvent = new EventBusEvents.LoadingEvent();
                    loadingEvent.isLoading = true;
                    EventBusManager.post(loadingEvent);
                });
            }

            @Override
            public void finishPreSign(List<CloudBasisModel> signedModels, boolean haveSignFailUrl) {
                // With nothing signed, loading is cleared, a network toast is shown only when
                // offline, and the flag is reset so the user can try again.
                if (signedModels == null || signedModels.isEmpty()) {
                    UIHandler.post(() -> {
                        LogHelper.i(TAG, "getPreSignedUrl onFinish needDownload signedModels == null || signedModels.isEmpty()");
                        AliLogManager.loge(TAG, "startDownload getPreSignedUrl onFinish needDownload but signedModels is empty ");

                        EventBusEvents.LoadingEvent loadingEvent = new EventBusEvents.LoadingEvent();
                        loadingEvent.isLoading = false;
                        EventBusManager.post(loadingEvent);
                        if (!NetworkManager.isNetworkConnected(BizApplication.getInstance())) {
                            ToastManager.show(BizApplication.getInstance(), BizApplication.getInstance().getResources().getString(R.string.network_fail_toast_text));
                        }
                        isProcessingDownloadRes = false;
                    });
                    return;
                }

                // Only `completed` and `error` act; the progress-style callbacks are empty.
                DownloadManager.getInstance().download(signedModels, new DownloadManager.DownloadListener() {
                    @Override
                    public void connected() {

                    }

                    @Override
                    public void progress(int progress) {

                    }

                    @Override
                    public void pending(String id) {

                    }

                    @Override
                    public void completed(String id, int totalSize) {
                        UIHandler.post(() -> {
                            EventBusEvents.LoadingEvent loadingEvent = new EventBusEvents.LoadingEvent();
                            loadingEvent.isLoading = false;
                            EventBusManager.post(loadingEvent);

                            // The course starts only if every URL was signed; otherwise the
                            // downloaded files are left unused and a retry toast is shown.
                            if (!haveSignFailUrl) {
                                mBaseCourseSceneController = new BaseCourseSceneController();
                                mCourseController = new CourseController();
                                mCourseController.courseDidLoad(courseModel, false);
                            } else {
                                AliLogManager.loge(TAG,  "startDownload completed haveSignFailUrl！reason : 有未签名成功的文件");

                                ToastManager.show(BizApplication.getInstance(), "文件下载失败，请重试！");
                            }

                            // Reset on both branches so the next start attempt is not blocked.
                            isProcessingDownloadRes = false;
                        });
                    }

                    @Override
                    public void error(String id, int totalSize, Throwable err) {
                        // Any download error clears loading and the in-progress flag; the toast
                        // appears only when the device is offline.
                        UIHandler.post(() -> {
                            AliLogManager.loge(TAG, "startDownload error FileDownloader Exception " + err.toString());

                            EventBusEvents.LoadingEvent loadingEvent = new EventBusEvents.LoadingEvent();
                            loadingEvent.isLoading = false;
                            EventBusManager.post(loadingEvent);

                            if (!NetworkManager.isNetworkConnected(BizApplication.getInstance())) {
                                ToastManager.show(BizApplication.getInstance(), BizApplication.getInstance().getResources().getString(R.string.network_fail_toast_text));
                            }
                            //下载失败回调作清理，避免下次进入无法正常回调
                            isProcessingDownloadRes = false;
                        });
                    }

                    @Override
                    public void retry(int retryingTimes) {

                    }
                });
            }

            @Override
            public void resAlreadyDownload() {
                // Resources are already present, so the controllers are built without downloading.
                UIHandler.post(() -> {
                    LogHelper.i(TAG, "startDownload getPreSignedUrl resAlreadyDownload");

                    EventBusEvents.LoadingEvent loadingEvent = new EventBusEvents.LoadingEvent();
                    loadingEvent.isLoading = false;
                    EventBusManager.post(loadingEvent);

                    mBaseCourseSceneController = new BaseCourseSceneController();
                    mCourseController = new CourseController();
                    mCourseController.courseDidLoad(courseModel, false);
                    isProcessingDownloadRes = false;
                });
            }
        });
    }

    /**
     * 退出并清理当前训练
     *
     * @param complete：表示是否完整训练
     */
    public void exitAndClean(boolean complete) {
        // Does nothing unless both controllers exist, so calling it twice is harmless.
        LogHelper.i(TAG, "exitAndClean isFinished == " + complete);
        if (mCourseController == null || mBaseCourseSceneController == null) {
            return;
        }
        // Clears the flag that `startCourseWithModel` set.
        BizCache.getInstance().setMainProcessRunning(false);
        ExerciseDataModel dataModel = mCourseController.dataLogger.model;
        CourseModel currentCourse = currentCourse();

        // Only a TC course passes the real completion flag; every other style unloads as if
        // complete.
        if (null != currentCourse && currentCourse.courseStyle == 3) {
            mCourseController.courseWillUnload(complete);
        } else {
            mCourseController.courseWillUnload(true);
        }

        // The exercise data and the course were captured above, so the scene container still
        // receives them after the controller and model fields are cleared.
        mCourseController = null;
        mBaseCourseSceneController.containerWillUnloadWithExerciseData(dataModel, currentCourse, complete);
        mBaseCourseSceneController = null;
        // The music player is not touched here; `exitCourse` stops it after calling this method.
        mCourseModel = null;
    }

    /**
     * Tears down the course during pose adjustment. With `skipSceneUnload` true, the controller
     * unloads with false and the scene container is not told to unload; with false, both unload
     * normally. The music is stopped in both cases.
     */
    public void puttingPatternAbort(boolean skipSceneUnload) {
        if (mCourseController == null || mBaseCourseSceneController == null) {
            return;
        }
        ExerciseDataModel dataModel = mCourseController.dataLogger.model;
        CourseModel currentCourse = currentCourse();

        mCourseController.courseWillUnload(!skipSceneUnload);

        mCourseController = null;
        if (!skipSceneUnload) {
            mBaseCourseSceneController.containerWillUnloadWithExerciseData(dataModel, currentCourse, false);
        }

        mBaseCourseSceneController = null;
        mCourseModel = null;

        if (bgmPlayer != null) {
            bgmPlayer.stop();
            bgmPlayer = null;
        }
    }


    /**
     * Releases signing and download helpers, pauses every download and resets the in-progress flag
     * so a later `startDownload` is not blocked.
     */
    public void releaseDownLoad() {
        if (mCloudDownLoadManager != null) {
            mCloudDownLoadManager.release();
            mCloudDownLoadManager = null;
        }
        if (null != mPreSignUrlUtil) {
            mPreSignUrlUtil.release();
            mPreSignUrlUtil = null;
        }
        DownloadManager.pauseAll();
        isProcessingDownloadRes = false;
    }

    /**
     * 获取当前动作的index
     *
     * @return 在移除showInCourse为false的动作后，当前动作位于的index是第几个
     */
    public int getCurrentMotionIndexWithoutNotShowInCourse() {
        // Returns the position among motions with `showInCourse` set. For [A shown, B hidden, C
        // shown]: current C gives 1, current B gives -1, and no course or list gives 0.
        CourseModel currentCourse = currentCourse();
        if (ObjectHelper.isIllegal(currentCourse)) {
            return 0;
        }
        List<MotionModel> motionList = currentCourse.motionList;
        if (ObjectHelper.isIllegal(motionList)) {
            return 0;
        }
        List<MotionModel> motionListRe = new ArrayList<>();

        //从motionList中移除不展示在course页面上的动作
        for (MotionModel model : motionList) {
            if (model != null && model.showInCourse) {
                motionListRe.add(model);
            }
        }
        int index = motionListRe.indexOf(currentMotion());
        LogHelper.i(TAG, "getCurrentMotionIndex " + index);
        return index;
    }

    /**
     * 获取当前动作最原始的index值
     *
     * @return 获取当前动作最原始的index值
     */
    public int getCurrentMotionIndex() {
        // Returns the raw list position: 0 when there is no course or list, and -1 when the
        // current motion is not in the list.
        CourseModel currentCourse = currentCourse();
        if (ObjectHelper.isIllegal(currentCourse)) {
            return 0;
        }
        List<MotionModel> motionList = currentCourse.motionList;
        if (ObjectHelper.isIllegal(motionList)) {
            return 0;
        }
        int index = motionList.indexOf(currentMotion());
        LogHelper.i(TAG, "getOriginMotionIndex " + index);
        return index;
    }

    /**
     * 获取当前TC动作的真实有效的index值；
     * 第一个动作始终计入，其余跳过skipMotionScene的动作
     *
     * @param currentMotion 可以为当前动作或者是指定列表中的索引
     * @return 返回动作真实index
     */
    public int getTCCurrentRealMotionIndex(MotionModel currentMotion) {
        // The first motion always counts, even if `skipMotionScene` is set. For [A skip, B skip,
        // C]: C gives 1 and B gives -1. A missing course, list or argument gives -1.
        CourseModel mCourseModel = currentCourse();
        if (ObjectHelper.isIllegal(mCourseModel)) {
            return -1;
        }
        if (ObjectHelper.isIllegal(mCourseModel.motionList)) {
            return -1;
        }
        if (ObjectHelper.isIllegal(currentMotion)) {
            return -1;
        }
        //实际有效动作列表
        List<MotionModel> realMotionList = new ArrayList<>();

        for (int i = 0; i < mCourseModel.motionList.size(); i++) {
            if (i == 0) {
                realMotionList.add(mCourseModel.motionList.get(i));
                continue;
            }
            MotionModel motionModel = mCourseModel.motionList.get(i);
            if (!motionModel.skipMotionScene) {
                realMotionList.add(motionModel);
            }
        }
        return realMotionList.indexOf(currentMotion);
    }

    /**
     * 16:9主体的左右边距
     */
    public int getLandscapeBlank() {
        // Integer arithmetic: for a 2400×1080 screen, 1080*16/9 = 1920 and (2400−1920)/2 = 240 on
        // each side; screens narrower than 16:9 give a negative value.
        return (ScreenUtils.getScreenWidth(BizApplication.getInstance()) - ScreenUtils.getScreenHeight(BizApplication.getInstance()) * 16 / 9) / 2;
    }

    /**
     * 16:9的宽度
     */
    public int getLandscapeWidth() {
        // The width of a 16:9 area that fills the screen height; 1080 gives 1920.
        return ScreenUtils.getScreenHeight(BizApplication.getInstance()) * 16 / 9;
    }

    /**
     * 9:16主体的上下边距
     */
    public int getPortraitBlank() {
        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        int screenHeight = ScreenUtils.getScreenHeight(BizApplication.getInstance());
        // For a 1080-wide, 2400-tall screen: 1080*16/9 = 1920 and (2400−1920)/2 = 240 above and
        // below; screens shorter than 9:16 give a negative value.
        return (screenHeight - screenWidth * 16 / 9) / 2;
    }

    /**
     * 9:16的高度
     */
    public int getPortraitHeight() {
        int screenWidth = ScreenUtils.getScreenWidth(BizApplication.getInstance());
        return screenWidth * 16 / 9;
    }

    /**
     * 返回当前课程的教练是否为女性
     */
    public boolean isCurrentCourseTeacherFemale() {
        // Reports female when there is no course or teacher; otherwise a `teacherGender` of 2 is
        // what counts as female.
        if (mCourseModel == null) {
            return true;
        }
        if (mCourseModel.teacher == null) {
            return true;
        }

        return mCourseModel.teacher.teacherGender == 2;
    }

    /**
     * 获取当前动作的人头朝向
     */
    public int getCurrentMotionHeadOrientation() {
        // Returns 0 when no motion is loaded.
        MotionModel model = currentMotion();
        if (model == null) {
            return 0;
        }
        return model.getHeadOrientation();
    }

    /**
     * TC动作失误次数超过上限时进入下一个动作
     */
    @Subscribe
    public void onEvent(EventBusEvents.TCMotionEvent event) {
        // Events under the miss limit are ignored. A TC course waits 2000 ms before advancing, and
        // any other course advances at once.
        if (event.missExceedsMaximum) {
            if (CourseService.getInstance().isTC()) {
                //延迟两秒 跳下一个动作
                UIHandler.postDelayed(2000, new Runnable() {
                    @Override
                    public void run() {
                        CourseService.getInstance().enterNextMotion();
                    }
                });
            } else {
                CourseService.getInstance().enterNextMotion();
            }
        }
    }

    //背景音乐开关切换
    @Subscribe
    public void onEvent(EventBusEvents.BgmSwitch bs) {
        // Ignored when no music is playing; otherwise flips the switch and saves it, so screen
        // unlock follows the new choice.
        if (bgmPlayer != null) {
            bgmSwitch = !bgmSwitch;
            if (bgmSwitch) {
                bgmPlayer.resume();
            } else {
                bgmPlayer.pause();
            }
            SPManager.getInstance().putBoolean(BizApplication.getInstance(), "bgmWhetherPlay", bgmSwitch);
        }
    }

    @Subscribe
    public void onEvent(final MainActivity.KeyCodeEvent keyCodeEvent) {
        // Home or screen-off always pauses the music; unlock resumes it only if the saved
        // preference (true by default) allows it, and any other type does nothing.
        if (bgmPlayer != null) {
            //锁屏或者点击了home键
            if ("home".equals(keyCodeEvent.type) || "screen".equals(keyCodeEvent.type)) {
                LogHelper.i(TAG, "KeyCodeEvent " + keyCodeEvent.type);
                bgmPlayer.pause();
            } else if ("userPresent".equals(keyCodeEvent.type)) {
                if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "bgmWhetherPlay", true)) {
                    bgmPlayer.resume();
                }
            }
        }

    }

    /**
     * 悟空课程结束：上报新手课完成，完成时记下
     */
    @Subscribe
    public void onEvent(final EventBusEvents.WuKongCompleteEvent event) {
        // The course result entries are applied after the common fields, so a shared key takes the
        // result's value.
        Map<String, String> args = BizCommonFieldMap.buildCommonFieldMap();
        args.putAll(event.courseResultMap);
        BizRequest.getInstance().noviceCourseComplete(args, new RequestListener<BaseModel>() {
            @Override
            public void onResponse(BaseModel response) {
                // Novice completion is recorded only when the response is valid and the event says
                // the course was finished; failures are ignored.
                if (!response.isIllegal() && event.isFinished) {
                    LoginController.setNoviceCourseComplete(true);
                }
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    public void startWuKong() {

        // Fetches the novice course and starts it through the normal path; a null `data` is
        // handled by the null check in `startCourseWithModel`.
        BizRequest.getInstance().getNoviceCourse(BizCommonFieldMap.buildCommonFieldMap(), new RequestListener<BaseModel<CourseModel>>() {
            @Override
            public void onResponse(BaseModel<CourseModel> response) {
                CourseService.getInstance().startCourseWithModel(response.data);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    private void reqPermission() {
    }

}
