/*
 * Runs one shared session of a guided course or a dance course. It holds the current CourseModel,
 * a YSBSCourseController built for it and a YSBSCourseUIContainer that switches scenes, and it
 * answers questions about the current motion, screen orientation and layout from those three.
 * startCourseWithModel and startJustDanceWithModel first ask for storage and camera permissions,
 * store the model and get the course video, through a presigned URL or a direct URL. They then
 * call processCourseDidload, which builds a fresh controller and picks the cast-screen or
 * putting-pattern scene. Dance sessions also keep mode, menu, entrance, mirror and download-status
 * fields, which other screens read through getters and which download callbacks post as sticky
 * EventBus events. exitCourse and exitAndClean end the session, and the container's clear callback
 * then drops the controller, container and model.
 */
package com.rennorel.android.biz.course.accompany.service;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.controller.course.YSBSCourseController;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.ProxyFrame;
import com.rennorel.android.biz.course.view.MoreDialog;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.PreSignUrlUtil;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton: every caller shares the fields below, so a new start overwrites the previous
 * session's model and dance settings.
 */
public class YSBSCourseService implements IYSBSCourseService {
    public static final String TAG = "YSBSCourseService";

    /**
     * Built again by each processCourseDidload and set to null by the clear callback in
     * exitAndClean. Most query methods return a default value while it is null.
     */
    private YSBSCourseController mCourseController;

    /**
     * Created lazily by processCourseDidload and reused across courses until exitAndClean's clear
     * callback sets it to null. The scene methods do nothing while it is null.
     */
    public YSBSCourseUIContainer mCourseUIContainer;

    /**
     * Stored by the start methods before loading and set to null on exit. currentCourse and the
     * motion-index helpers read it.
     */
    private CourseModel mCourseModel;

    /**
     * Released and set to null by releaseDownLoad.
     */
    private CloudDownLoadManager mCloudDownLoadManager;

    /**
     * Created on demand in startDownloadManager and released and set to null by releaseDownLoad,
     * so each non-dance download run uses a fresh helper.
     */
    private PreSignUrlUtil mPreSignUrlUtil;
    /**
     * Time in milliseconds of the last exitCourse call that was accepted. Calls within one second
     * of it are dropped.
     */
    private long lastExitCourseTime;

    /**
     * Application context, refreshed on each getInstance call. The download failure paths use it
     * for the network check and the toast.
     */
    static Context mContext;

    //for just dance
    private int mJustDanceSelectedMode = 0;
    /**
     * Whether phone-only dancing uses a portrait layout. It is reloaded from RobustParser at each
     * startJustDanceWithModel and read by getScreenOrientation and getFragmentPageMode.
     */
    private boolean mIsPhoneJustDancePortrait = true;
    /**
     * Dance video download state as posted in DownLoadEvent: 0 when an attempt starts, 1 once
     * connected or while progress arrives, 2 when completed or the file is already present, 3 on
     * error.
     */
    private int mJustDanceDownloadStatus = 0;
    /**
     * Whether the current dance counts as continuous play for tracking.
     * restartJustDanceCourseWithModel derives it from the entrance and the menu id.
     */
    private boolean isJustDanceIsContinuous;
    /**
     * Set to false by startJustDanceCourseWithMode and to true by the restart and recommend/next
     * starts. The setter only changes it while a dance course is loaded.
     */
    private boolean isJustDanceContinuousMode = false;
    /**
     * Dance menu id, where 0 means no menu. A recommend/next start that is not continuous resets
     * it to 0.
     */
    private int mDanceMenuId;
    /**
     * Entrance code of the dance start. processCourseDidload maps 1, 2 and 3 to tracking scene
     * labels, and restart treats 2 and 3 as non-continuous.
     */
    private int mDanceCourseStartEntrance;
    private boolean mJDCourseProcessStartByDanceMenu = false;
    private boolean mIsJustDanceMirror = false;
    /**
     * Stops startDownloadManager from starting a second run while a presign or download is still
     * in progress. Every finish path and releaseDownLoad clear it.
     */
    boolean isProcessingDownloadRes = false;
    /**
     * Menu name sent with the begin-tracking event. getDanceMenuName returns an empty string
     * instead of null.
     */
    private String mDanceMenuName = "";
    /**
     * Set in the pending callback. The success and fail tracking events report whole seconds
     * elapsed since this time.
     */
    private long downloadStartTime;
    /**
     * Reset to 0 in pending and overwritten by each retry callback, so tracking reports the latest
     * retry count.
     */
    private int downloadRetryCount;
    /**
     * Plain flag, written and read only through its setter and getter.
     */
    private boolean mIsJustDanceFinish = false;

    /**
     * Backing flag for setVoicePhonePlay and getVoicePhonePlay. processCourseDidload sets it to
     * true for phone-only dancing and to false for non-mirror loads.
     */
    private boolean isClickSkip;

    /**
     * Private so that only the holder below creates the instance.
     */
    private YSBSCourseService() {
    }

    /**
     * Holder idiom: the JVM initialises INSTANCE once and lazily, on the first access from
     * getInstance.
     */
    private static class SingletonHolder {
        private static final YSBSCourseService INSTANCE = new YSBSCourseService();
    }

    /**
     * Returns the shared instance after refreshing the static context, so mContext is set by the
     * time a caller starts a download through the instance.
     */
    public static final YSBSCourseService getInstance() {
        mContext = BizApplication.getInstance();
        return SingletonHolder.INSTANCE;
    }

    public void selectModeComplete(Context context) {
    }

    @Override
    public void pauseMotion(FragmentActivity activity, MoreDialog.MoreListener listener) {
        if (mCourseUIContainer == null || mCourseController == null) {
            LogHelper.i(TAG, "there`s no course in training right now");
            return;
        }
        // Pausing means handing the activity and the listener to the container's more-options
        // scene. No controller state changes in this method.
        mCourseUIContainer.enterMoreScene(activity, listener);
    }

    @Override
    public void resumeMotion() {
        // Either link may be null between courses or before the first motion starts, so both are
        // checked before forwarding.
        if (mCourseController == null) return;
        if (mCourseController.currentMotionController == null) return;

        mCourseController.currentMotionController.motionDidResumed();
    }

    @Override
    public void exitCourse(int entrance) {
        AliLogManager.loge(TAG, "exitCourse");
        long time = System.currentTimeMillis();
        // Drops repeated exits: with an accepted exit at 5000 ms, a call at 5600 ms gives 600 <
        // 1000 and returns; a call at 6200 ms goes through.
        if ((time - lastExitCourseTime) < 1000) {
            AliLogManager.loge(TAG, "time - lastExitCourseTime < 1000 entrance : " + entrance);
            return;
        }
        lastExitCourseTime = time;
        // Only logged here. exitAndClean does its own null checks and returns when nothing is
        // loaded.
        if (mCourseController == null) {
            LogHelper.i(TAG, "there`s no course in training right now");
        }
        exitAndClean(entrance);
    }

    @Override
    public MotionModel currentMotion() {
        // Null when there is no controller or no active motion. Callers such as
        // getScreenOrientation treat null as portrait.
        if (mCourseController == null) return null;
        if (mCourseController.currentMotionController == null) return null;

        return mCourseController.currentMotionController.model;
    }

    @Override
    public CourseModel currentCourse() {
        return mCourseModel;
    }

    public String currentCourseName() {
        // Returns an empty string, not null, when no course is loaded or the name is empty.
        if (mCourseModel == null || TextUtils.isEmpty(mCourseModel.courseName)) return "";
        return mCourseModel.courseName;
    }

    @Override
    public boolean isPortraitScreenCourse() {
        return isCurrentMotionPortraitScreen();
    }

    /**
     * 现在动作 是否 竖屏展示
     */
    @Override
    public boolean isCurrentMotionPortraitScreen() {
        // With no active motion this reports portrait (true).
        MotionModel motionModel = currentMotion();
        if (motionModel != null) {
            return isMotionPortraitScreen(motionModel);
        }
        LogHelper.i(TAG, "isCurrentMotionPortraitScreen current motion is null");
        return true;
    }

    /**
     * 该动作 是否 竖屏展示
     */
    @Override
    public boolean isMotionPortraitScreen(MotionModel motionModel) {
        // A screen value of 0 means landscape; every other value counts as portrait. The caller
        // must pass a non-null model.
        return motionModel.screen != 0;
    }

    /**
     * 开始跳动模式 课程
     *
     * @param context               上下文
     * @param courseModel           课程model
     * @param danceMenuId          舞单id
     * @param courseStartEntrance   课程开始入口
     * @param selectMode            选择手机还是电视舞动
     */
    public void startJustDanceWithModel(
            Context context,
            CourseModel courseModel,
            int danceMenuId,
            int courseStartEntrance,
            int selectMode,
            String danceMenuName) {

        // Rapid repeated taps are ignored, and so are models that are neither WLQK nor task dance.
        if (DisplayUtils.isFastDoubleClick()) return;

        if (courseModel == null || !(courseModel.isWLQK() || courseModel.isTaskDance())) {
            return;
        }
        if (context == null) return;
        // The permission request is asynchronous, so nothing below runs until onGranted. A denial
        // leaves the earlier session state as it was.
        Acp.getInstance(BizApplication.getInstance()).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).build(), new AcpListener() {
            @Override
            public void onGranted() {
                // Any source type other than 1 is set to 0: for example 5 becomes 0, while 1, the
                // value startCourseWithMotion uses for single-motion courses, is kept.
                if (courseModel.sourceType != 1) {
                    courseModel.sourceType = 0;
                }
                // Must be stored before startJustDanceCourseWithMode is called, because that
                // method returns early when mCourseModel is null.
                mCourseModel = courseModel;

                mDanceMenuId = danceMenuId;
                AliLogManager.loge(TAG, "mDanceMenuId " + mDanceMenuId);
                mDanceMenuName = danceMenuName;
                mDanceCourseStartEntrance = courseStartEntrance;
                mIsPhoneJustDancePortrait = RobustParser.getInstance().canJustDancePortraitWithPhone();

                mJustDanceSelectedMode = selectMode;

                // The course scene is entered before the video download starts, and the download
                // then reports its state through sticky events. In phone-only mode (2) the
                // download method returns at once.
                startJustDanceCourseWithMode(selectMode);

                startJustDanceDownloadManager(courseModel, null);
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        });
    }

    public void startJustDanceCourseWithMode(int selectMode) {
        if (mCourseModel == null) return;
        // Mode 2 is phone-only dancing, which needs no TV video, so any pending downloads are
        // paused.
        if (selectMode == 2) {
            DownloadManager.pauseAll();
        }
        isJustDanceContinuousMode = false;
        // The mode must be set before processCourseDidload, because isJustDanceWithoutTV, which
        // that method reads, depends on it.
        mJustDanceSelectedMode = selectMode;
        // isMirror is false: outside phone mode this selects the cast-screen scene and turns the
        // voice-phone flag off.
        processCourseDidload(mCourseModel, false);
        // Calorie counting restarts from zero for the new run.
        KcalCalculateManager.getInstance().reset();
    }

    /**
     * 重新开始舞蹈 再来一次 这期间 使用 之前加载 已经加载成功 的资源
     */
    public void restartJustDanceCourseWithModel(int selectMode) {
        if (mCourseModel == null) return;
        // Restart reuses the current model and the resources already loaded, so pending downloads
        // are paused first.
        DownloadManager.pauseAll();

        // Entrance 2 or 3 is never continuous. Otherwise continuity follows the menu: entrance 1
        // with menu 12 gives true, with menu 0 gives false.
        if (mDanceCourseStartEntrance == 3 ||
            mDanceCourseStartEntrance == 2) {
            isJustDanceIsContinuous = false;
        } else {
            if (mDanceMenuId == 0) {
                isJustDanceIsContinuous = false;
            } else {
                isJustDanceIsContinuous = true;
            }
        }
        isJustDanceContinuousMode = true;
        // Mode 3 loads with isMirror false, which gives the cast screen. Any other mode loads as a
        // mirror, which goes to the putting-pattern scene unless the dance is phone-only or
        // isLeboMirror is set.
        if (selectMode == 3) {
            processCourseDidload(mCourseModel, false);
        } else {
            processCourseDidload(mCourseModel, true);
        }
        KcalCalculateManager.getInstance().reset();

        // No extra listener is passed. The call returns at once in phone-only mode, and when the
        // file is already on disk it just posts status 2 again.
        startJustDanceDownloadManager(mCourseModel, null);
    }

    /**
     * 开始推荐舞蹈 或 舞单中的下一支舞蹈
     *
     * @param mJustCourseModel 课程model
     * @param selectMode 选择的模式
     * @param isContinuous 是否连跳
     */
    public void startJustDanceRecommendOrMenuNextWithModel(CourseModel mJustCourseModel, int selectMode, boolean isContinuous) {
        // Unlike startJustDanceWithModel, this path asks for no permissions and keeps the previous
        // mode, entrance and menu name. Only the model, the menu id and the continuous-mode flag
        // change.
        if (DisplayUtils.isFastDoubleClick()) return;
        if (mJustCourseModel == null || !(mJustCourseModel.isWLQK() || mJustCourseModel.isTaskDance())) {
            return;
        }
        if (mJustCourseModel.sourceType != 1) {
            mJustCourseModel.sourceType = 0;
        }
        mCourseModel = mJustCourseModel;
        // Leaving the menu (isContinuous false) sets the menu id to 0, which a later restart
        // treats as non-continuous.
        if (!isContinuous) {
            mDanceMenuId = 0;
        }
        isJustDanceContinuousMode = true;
        // Uses the same choice as restartJustDanceCourseWithModel: mode 3 gives the cast screen,
        // any other mode loads as a mirror.
        if (selectMode == 3) {
            processCourseDidload(mCourseModel, false);
        } else {
            processCourseDidload(mCourseModel, true);
        }
        KcalCalculateManager.getInstance().reset();

        startJustDanceDownloadManager(mJustCourseModel, null);
    }

    public boolean isCurrentMotionPortrait() {
        // True only when getScreenOrientation reports 1.
        return getScreenOrientation() == 1;
    }

    public boolean isAccompany() {
        if (mCourseModel == null) return false;

        // Course style 2 marks an accompany course. Returns false when nothing is loaded.
        return mCourseModel.courseStyle == 2;
    }

    // 1 为竖屏, 0 为横屏
    public int getScreenOrientation() {
        // Phone-only dancing follows the configured flag, not the motion's mask layer.
        if (isJustDanceWithoutTV()) {
            return mIsPhoneJustDancePortrait ? 1 : 0;
        }

        MotionModel motionModel = currentMotion();
        // A missing motion or mask layer counts as portrait. Only a mask layer whose screenTowards
        // is not 1 gives landscape (0).
        if (motionModel == null) return 1;
        if (motionModel.maskLayer == null) return 1;
        if (motionModel.maskLayer.screenTowards == 1) return 1;

        return 0;
    }

    @Override
    public void didUpdateImage(ProxyFrame proxyFrame, int orientation) {
        // Frames are dropped while no motion controller is active.
        if (mCourseController == null) return;
        if (mCourseController.currentMotionController == null) return;
        mCourseController.currentMotionController.motionShouldUpdateImage(proxyFrame, orientation);
    }

    @Override
    public void startCourseWithMotion(Context context, MotionModel model) {
        // Wraps one motion in a course with a single item and sourceType 1, which the check in
        // startCourseWithModel keeps unchanged.
        CourseModel courseModel = new CourseModel();
        courseModel.screen = model.screen;
        courseModel.sourceType = 1;
        ArrayList<MotionModel> motionModels = new ArrayList<>();
        motionModels.add(model);
        courseModel.motionList = motionModels;
        courseModel.owned = model.owned;

        startCourseWithModel(context, courseModel);
    }

    @Override
    public void startCourseWithModel(Context context, CourseModel courseModel) {
        // Repeated taps are ignored. A null model or context is logged and ends the call before
        // any permission request.
        if (DisplayUtils.isFastDoubleClick()) return;
        if (courseModel == null) {
            LogHelper.i(TAG, "startCourseWithModel model is null");
            return;
        }
        if (context == null) {
            LogHelper.i(TAG, "context is null");
            return;
        }

        Acp.getInstance(BizApplication.getInstance()).request(new AcpOptions.Builder()
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA).build(), new AcpListener() {
            @Override
            public void onGranted() {
                // Same rule as for dance starts: every source type other than 1 becomes 0.
                if (courseModel.sourceType != 1) {
                    courseModel.sourceType = 0;
                }
                mCourseModel = courseModel;

                // Loading happens only in the download callbacks. If the model has no video URL,
                // startDownloadManager returns and no scene is entered.
                startDownloadManager(courseModel);
                KcalCalculateManager.getInstance().reset();
            }

            @Override
            public void onDenied(List<String> permissions) {
            }
        });
    }

    @Override
    public void videoSeekTiming(long timeRatio, long currentMotionIndex) {
        if (mCourseModel == null) return;
        mCourseController.videoSeekTiming(timeRatio, currentMotionIndex);
    }

    @Override
    public void videoComplete() {
        exitCourse(4); //code为4 时 计算训练的时间
    }

    @Override
    public void currentMotionExerciseDidStart() {
        mCourseController.currentMotionExerciseDidStart();
    }

    private void startDownloadManager(CourseModel model) {
        // There is nothing to fetch without a video URL, and a run already in progress is not
        // started again.
        if (ObjectHelper.isIllegal(model.courseVideo) || TextUtils.isEmpty(model.courseVideo.url)) {
            return;
        }
        if (isProcessingDownloadRes) {
            return;
        }
        // releaseDownLoad also clears isProcessingDownloadRes and drops the presign helper. That
        // is why the flag is set to true only after this call and a new helper is created below.
        releaseDownLoad();

        List<String> withoutDomainUrls = new ArrayList<>();
        withoutDomainUrls.add(model.courseVideo.url);
        isProcessingDownloadRes = true;
        if (mPreSignUrlUtil == null) {
            mPreSignUrlUtil = new PreSignUrlUtil();
        }
        // The presign helper reports one of three outcomes: signed models to download, an error or
        // empty list, or resources already on disk. Each outcome hides the loading indicator and
        // clears the flag.
        mPreSignUrlUtil.getPreSignedUrl(withoutDomainUrls, new PreSignUrlUtil.PreSignUrlListener() {
            @Override
            public void startPreSign() {
                // Shows the loading indicator while the URL is being signed.
                EventBusEvents.YSBSLoadingEvent sLoadingEvent = new EventBusEvents.YSBSLoadingEvent();
                sLoadingEvent.isLoading = true;
                EventBusManager.post(sLoadingEvent);
            }

            @Override
            public void finishPreSign(List<CloudBasisModel> signedModels, boolean error) {
                if (signedModels == null || signedModels.isEmpty() || error) {
                    AliLogManager.loge(TAG, "startDownloadManager getPreSignedUrl onFinish needDownload but signedModels is empty ");
                    EventBusEvents.YSBSLoadingEvent sLoadingEvent = new EventBusEvents.YSBSLoadingEvent();
                    sLoadingEvent.isLoading = false;
                    EventBusManager.post(sLoadingEvent);
                    // The flag reset and the toast run on the UI thread, and the toast appears
                    // only when the device is offline.
                    UIHandler.post(() -> {
                        isProcessingDownloadRes = false;
                        if (!NetworkManager.isNetworkConnected(mContext)) {
                            ToastManager.show(mContext, mContext.getResources().getString(R.string.network_fail_toast_text));
                        }
                    });
                    return;
                }
                // Only the first signed model is downloaded, matching the single URL that was
                // submitted.
                DownloadManager.getInstance()
                        .download(signedModels.get(0).signedUrl,
                                signedModels.get(0).path,
                                signedModels.get(0).filename,
                                new DownloadManager.DownloadListener() {
                                    @Override
                                    public void pending(String fileUrl) {
                                    }

                                    @Override
                                    public void connected() {
                                    }

                                    @Override
                                    public void progress(int progress) {
                                    }

                                    @Override
                                    public void retry(int count) {

                                    }

                                    @Override
                                    public void completed(String filePath, int fileSize) {
                                        // Hides loading first. The inner post then queues the
                                        // course load and the flag reset behind that event on the
                                        // UI thread.
                                        UIHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBusEvents.YSBSLoadingEvent sLoadingEvent = new EventBusEvents.YSBSLoadingEvent();
                                                sLoadingEvent.isLoading = false;
                                                EventBusManager.post(sLoadingEvent);
                                                UIHandler.post(() -> {
                                                    processCourseDidload(model, false);
                                                    isProcessingDownloadRes = false;
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void error(String fileUrl, int fileSize, Throwable exp) {
                                        // A download error hides loading and frees the flag
                                        // without loading the course. The toast appears only when
                                        // the device is offline.
                                        AliLogManager.loge(TAG, "startDownloadManager error FileDownloader Exception " + exp.toString());
                                        EventBusEvents.YSBSLoadingEvent sLoadingEvent = new EventBusEvents.YSBSLoadingEvent();
                                        sLoadingEvent.isLoading = false;
                                        EventBusManager.post(sLoadingEvent);
                                        UIHandler.post(() -> {
                                            isProcessingDownloadRes = false;
                                            if (!NetworkManager.isNetworkConnected(mContext)) {
                                                ToastManager.show(mContext, mContext.getResources().getString(R.string.network_fail_toast_text));
                                            }
                                        });
                                    }
                                });
            }

            @Override
            public void resAlreadyDownload() {
                EventBusEvents.YSBSLoadingEvent sLoadingEvent = new EventBusEvents.YSBSLoadingEvent();
                sLoadingEvent.isLoading = false;
                EventBusManager.post(sLoadingEvent);
                // Resources already on disk skip the download, and the course loads straight away.
                UIHandler.post(() -> {
                    isProcessingDownloadRes = false;
                    processCourseDidload(model, false);
                });
            }
        });
    }


    //just dance
    public void startJustDanceDownloadManager(CourseModel courseModel, DownloadManager.DownloadListener listener) {
        AliLogManager.loge(TAG, "startDownloadManager start");
        // Phone-only dancing plays no downloaded video, so no download starts and no status events
        // are posted.
        if (isJustDanceWithoutTV()) {
            AliLogManager.loge(TAG, "startDownloadManager isJustDanceWithoutTV");
            return;
        }
        if (ObjectHelper.isIllegal(courseModel) || ObjectHelper.isIllegal(courseModel.courseVideo)) {
            return;
        }
        // The status goes back to 0 before each attempt. The callbacks below move it to 1, 2 or 3
        // on the UI thread and post it as a sticky DownLoadEvent, so screens opened later still
        // read the latest state.
        mJustDanceDownloadStatus = 0;
        justDownloadWithFileDownload(courseModel, new DownloadManager.DownloadListener() {
            @Override
            public void pending(String fileUrl) {
                // Each callback first forwards to the optional outer listener and then updates
                // local state.
                if (listener != null) {listener.pending(fileUrl);}
                downloadRetryCount = 0;
                downloadStartTime = System.currentTimeMillis();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("path", fileUrl);
                    GIOManager.track("client_dancepage_download_start", jsonObject);
                } catch (Exception e) {
                    AliLogManager.loge(TAG, "gio " + e.toString());
                }
            }

            @Override
            public void connected() {
                if (listener != null) {listener.connected();}
                // Status changes only on the UI thread, in the same order as the other callbacks
                // post.
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mJustDanceDownloadStatus = 1;
                        EventBusEvents.DownLoadEvent downLoadEvent = new EventBusEvents.DownLoadEvent();
                        downLoadEvent.status = mJustDanceDownloadStatus;
                        EventBusManager.postSticky(downLoadEvent);
                    }
                });

            }

            @Override
            public void progress(int progress) {
                if (listener != null) {listener.progress(progress);}
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress also sets status 1, in case it arrives before connected.
                        if (mJustDanceDownloadStatus != 1) {mJustDanceDownloadStatus = 1;}
                        EventBusEvents.DownLoadEvent downLoadEvent = new EventBusEvents.DownLoadEvent();
                        downLoadEvent.status = mJustDanceDownloadStatus;
                        downLoadEvent.percent = progress;
                        EventBusManager.postSticky(downLoadEvent);
                    }
                });
            }

            @Override
            public void retry(int count) {
                if (listener != null) {listener.retry(count);}
                downloadRetryCount = count;
            }

            @Override
            public void completed(String filePath, int fileSize) {
                if (listener != null) {listener.completed(filePath, fileSize);}
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mJustDanceDownloadStatus = 2;
                        EventBusEvents.DownLoadEvent downLoadEvent = new EventBusEvents.DownLoadEvent();
                        downLoadEvent.status = mJustDanceDownloadStatus;
                        EventBusManager.postSticky(downLoadEvent);
                    }
                });
                // Tracking is skipped for an empty path, which is how justDownloadWithFileDownload
                // reports a file already on disk. Duration is in whole seconds: a start 12,500 ms
                // earlier gives 12.
                try {
                    if (!TextUtils.isEmpty(filePath)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("path", filePath);
                        jsonObject.put("size", CommonFactory.getMBSize(fileSize));
                        jsonObject.put("duration", (System.currentTimeMillis() - downloadStartTime) / 1000);
                        jsonObject.put("count", downloadRetryCount);
                        GIOManager.track("client_dancepage_download_success", jsonObject);
                    }
                } catch (Exception e) {
                    AliLogManager.loge(TAG, "gio " + e.toString());
                }
            }

            @Override
            public void error(String fileUrl, int fileSize, Throwable exp) {
                AliLogManager.loge(TAG, "FileDownloader Exception " + exp.toString());
                if (listener != null) {listener.error(fileUrl, fileSize, exp);}
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mJustDanceDownloadStatus = 3;
                        EventBusEvents.DownLoadEvent downLoadEvent = new EventBusEvents.DownLoadEvent();
                        downLoadEvent.status = mJustDanceDownloadStatus;
                        EventBusManager.postSticky(downLoadEvent);
                    }
                });
                // As on success, an empty URL skips tracking. The exception text is sent as extra
                // info.
                try {
                    if (!TextUtils.isEmpty(fileUrl)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("path", fileUrl);
                        jsonObject.put("size", CommonFactory.getMBSize(fileSize));
                        jsonObject.put("duration", (System.currentTimeMillis() - downloadStartTime) / 1000);
                        jsonObject.put("count", downloadRetryCount);
                        jsonObject.put("extraInfo", exp.toString());
                        GIOManager.track("client_dancepage_download_fail", jsonObject);
                    }
                } catch (Exception e) {
                    AliLogManager.loge(TAG, "gio " + e.toString());
                }
            }
        });
    }

    /**
     * 课程加载 初始化控制器 并进入对应场景
     */
    final void processCourseDidload(CourseModel model, boolean isMirror) {
        // Clears temporary recordings and marks the main process as running. exitAndClean sets
        // this back to false.
        BizRecordManager.clearTempFolder();
        BizCache.getInstance().setMainProcessRunning(true);

        // The container is created only once and survives reloads such as restarts until
        // exitAndClean clears it.
        if (mCourseUIContainer == null) {
            mCourseUIContainer = new YSBSCourseUIContainer();
        }

        // A fresh controller is built for each load and replaces the stored one once courseDidLoad
        // has run.
        YSBSCourseController courseController = new YSBSCourseController();
        courseController.courseDidLoad(model);
        mCourseController = courseController;

        // Scene choice: phone-only dancing turns voice on and enters the putting pattern. A
        // non-mirror load or an active isLeboMirror goes to the cast screen, and any other mirror
        // load goes to the putting pattern.
        if (!isMirror) {
            setVoicePhonePlay(false);
        }
        if (isJustDanceWithoutTV()) {
            setVoicePhonePlay(true);
            enterPuttingPatternScene();
        } else if (!isMirror || BizCache.getInstance().isLeboMirror()){
            enterCastScreenScene(BizApplication.getInstance());
        } else {
            enterPuttingPatternScene();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", model.courseName);
            jsonObject.put("danceMenu", mDanceMenuName);
            jsonObject.put("isContinuous", isJustDanceIsContinuous ? "连跳" : "未连跳");
            jsonObject.put("usingPattern", GIOManager.getUsingPattern());
            // Entrances 1 and 3 map to fixed scene labels, and entrance 2 splits by whether the
            // start came from the dance menu. Any other value is tracked as unknown.
            if (getInstance().getDanceCourseStartEntrance() == 1) {
                jsonObject.put("scene", "舞单详情页");
            } else if (getInstance().getDanceCourseStartEntrance() == 2
                        && !getInstance().isJDCourseProcessStartByDanceMenu()) {
                jsonObject.put("scene", "舞蹈详情页-即刻舞动");
            } else if (getInstance().getDanceCourseStartEntrance() == 2
                        && getInstance().isJDCourseProcessStartByDanceMenu()) {
                jsonObject.put("scene", "舞蹈详情页-单跳这支舞");
            } else if (getInstance().getDanceCourseStartEntrance() == 3) {
                jsonObject.put("scene", "新手引导流程");
            } else {
                jsonObject.put("scene", "未知");
            }
            GIOManager.track("client_justdance_begin", jsonObject);
        } catch (Exception e) {
            // A tracking failure is only printed and does not stop the load.
            e.printStackTrace();
        }
    }

    private void justDownloadWithFileDownload(final CourseModel model, final DownloadManager.DownloadListener listener) {
        // An empty URL, or one whose file name can't be parsed, ends here without calling the
        // listener.
        String url = model.courseVideo.url;
        if (TextUtils.isEmpty(url)) {
            return;
        }

        CloudBasisModel analyzeModel = AnalyzeUtils.analyzeUrl(url);
        if (analyzeModel == null || TextUtils.isEmpty(analyzeModel.filename)) {
            return;
        }

        // A file already in the download directory counts as downloaded, and no network request is
        // made.
        String exitFilePath = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + analyzeModel.filename;
        boolean exit = FileManager.fileIsExists(exitFilePath);
        if (exit) {
            mJustDanceDownloadStatus = 2;
            // Reported as completed with an empty path and size 0. The wrapper then posts status 2
            // and skips success tracking.
            if (listener != null) {listener.completed("", 0);}
            return;
        }

        // 该域名下的资源去掉前缀后直接下载, 其它资源先获取预签名地址再下载
        if (url.contains("resource.sample-cdn.example")) {
            // String.replace removes every occurrence of the prefix, not only the first one.
            String newUrl = url.replace("sample-online.", "");
            DownloadManager.getInstance().download(newUrl, FileManager.getSavePath(BizApplication.getInstance()) + File.separator + analyzeModel.filename, analyzeModel.filename, listener);
        } else {
            // Other hosts need a signed URL first. The unsigned URL goes into the shared request
            // fields.
            Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
            params.put("urlNotSigned", url);
            BizRequest.getInstance().presignUrl(params, new RequestListener<BaseModel<JsonElement>>() {
                @Override
                public void onResponse(BaseModel<JsonElement> model) {
                    // A malformed response or a missing url field ends here without calling the
                    // listener, so the status stays at 0 and no fail event is tracked.
                    if (ObjectHelper.isIllegal(model) || model.isIllegal() || ObjectHelper.isIllegal(model.data) || model.data.isJsonNull()) {
                        return;
                    }
                    JsonElement urlElement = null;
                    JsonObject object = model.data.getAsJsonObject();
                    if (!ObjectHelper.isIllegal(object)) {
                        urlElement = object.get("url");
                    }
                    if (urlElement == null || urlElement.isJsonNull()) {
                        return;
                    }
                    String newUrl = urlElement.getAsString();
                    DownloadManager.getInstance().download(
                            newUrl,
                            FileManager.getSavePath(BizApplication.getInstance()) + File.separator + analyzeModel.filename,
                            analyzeModel.filename,
                            listener
                    );
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A request failure reaches the wrapper's error path with an empty URL, so the
                    // status becomes 3 but fail tracking is skipped.
                    if (listener != null) listener.error("", 0, throwable);
                }
            });
        }
    }

    //just dance end

    public void exitAndClean(int entrance) {
        AliLogManager.loge(TAG, "exitAndClean entrance == " + entrance);
        // Does nothing when no course is loaded, so repeated calls after a clear return at once.
        if (mCourseController == null || mCourseUIContainer == null) {return;}
        BizCache.getInstance().setMainProcessRunning(false);

        // The exercise data and the course model are captured before the container runs, because
        // the clear callback sets the fields they come from to null.
        ExerciseDataModel exerciseDataModel = mCourseController.dataLogger.model;
        CourseModel entryCourseModel = currentCourse();

        // Entrances 3 and 4 compute the completion time; videoComplete exits with 4.
        if (entrance == 4 || entrance == 3) {
            mCourseController.dataLogger.calculateCourseCompleteTime();
        }

        // The container decides when clear runs. Until then the controller, container and model
        // stay set, and queries still answer from them.
        mCourseUIContainer.containerWillUnloadWithExerciseData(exerciseDataModel, entryCourseModel, entrance, new YSBSCourseUIContainer.CourseClearListener() {
            @Override
            public void clear() {
                mCourseController.courseWillUnload();
                mCourseController = null;

                mCourseUIContainer = null;
                mCourseModel = null;
            }
        });
    }

    public void releaseDownLoad() {
        if (mCloudDownLoadManager != null) {
            LogHelper.i(TAG, "releaseDownLoad");
            mCloudDownLoadManager.release();
            mCloudDownLoadManager = null;
        }
        if (mPreSignUrlUtil != null) {
            mPreSignUrlUtil.release();
            mPreSignUrlUtil = null;
        }

        // Pauses every DownloadManager task, not only this service's, and the flag reset below
        // lets startDownloadManager run again.
        DownloadManager.pauseAll();

        isProcessingDownloadRes = false;
    }

    public int getCurrentCourseIndex() {
        CourseModel courseModel = currentCourse();
        // Counts only motions shown in the course. For [A shown, B hidden, C shown] with C
        // current, the list is [A, C] and the result is 1, while getCurrentMotionIndex gives 2.
        if (ObjectHelper.isIllegal(courseModel)) return 0;
        List<MotionModel>  motionList = courseModel.motionList;
        if (ObjectHelper.isIllegal(motionList)) return 0;
        List<MotionModel>  needList = new ArrayList<>();
        for (MotionModel motionModel : motionList) {
            if (motionModel == null || !motionModel.showInCourse) continue;
            needList.add(motionModel);
        }
        // Gives -1 when the current motion is null or hidden. A missing course or list gives 0
        // instead.
        int index = needList.indexOf(currentMotion());
        return index;
    }

    public int getCurrentMotionIndex() {
        CourseModel courseModel = currentCourse();
        if (ObjectHelper.isIllegal(courseModel)) return 0;
        List<MotionModel>  motionList = courseModel.motionList;
        if (ObjectHelper.isIllegal(motionList)) return 0;

        // Hidden motions count here too. Gives -1 when no motion is active.
        int index = motionList.indexOf(currentMotion());
        return index;
    }

    public int getLandscapeBlank() {
        // Side margin for a 16:9 area fitted to the screen height, using integer maths: width 2400
        // and height 1080 give 1080*16/9 = 1920 and (2400-1920)/2 = 240.
        int blank = (ScreenUtils.getScreenWidth(BizApplication.getInstance()) - ScreenUtils.getScreenHeight(BizApplication.getInstance()) * 16 / 9) / 2;
        return blank;
    }

    public int getLandscapeWidth() {
        // Width of a 16:9 area at full screen height: a height of 1080 gives 1920.
        int width = ScreenUtils.getScreenHeight(BizApplication.getInstance()) * 16 / 9;
        return width;
    }

    public int getPortraitBlank() {
        // Top and bottom margin for a 9:16 area fitted to the screen width: width 1080 and height
        // 2400 give 1920 and (2400-1920)/2 = 240.
        int blank = (ScreenUtils.getScreenHeight(BizApplication.getInstance()) - ScreenUtils.getScreenWidth(BizApplication.getInstance()) * 16 / 9) / 2;
        return blank;
    }

    public int getPortraitHeight() {
        // Height of a 9:16 area at full screen width: a width of 1080 gives 1920.
        int height = ScreenUtils.getScreenWidth(BizApplication.getInstance()) * 16 / 9;
        return height;
    }

    public boolean isCurrentCourseTeacherFemale() {
        // An unknown course or teacher counts as female. Otherwise only teacherGender 2 does.
        if (mCourseModel == null) return true;
        if (mCourseModel.teacher == null) return true;
        return mCourseModel.teacher.teacherGender == 2;
    }
    public int getCurrentMotionHeadOrientation() {
        MotionModel motionModel = currentMotion();
        // Returns 0 when there is no motion or mask layer; otherwise the mask layer's headTowards
        // value.
        if (motionModel == null) return 0;
        if (motionModel.maskLayer == null) return 0;
        return motionModel.maskLayer.headTowards;
    }

    public void coverLocateDidSuccess() {
        // Forwarded only while a motion controller is active.
        if (mCourseController == null) return;
        if (mCourseController.currentMotionController == null) return;
        mCourseController.currentMotionController.coverLocateDidSuccess();
    }

    public void puttingPatternComplete(Context context) {
        // Once the putting pattern is done, the main course scene follows.
        enterCourseMainScene(context);
    }

    public void enterCourseMainScene(Context context) {
        if (mCourseUIContainer == null) return;
        // Page mode 2, portrait phone-only dancing, uses the portrait scene. Every other mode uses
        // the standard main scene.
        if (getFragmentPageMode() == 2){
            mCourseUIContainer.enterPortraitCourseScene(context);
        } else {
            mCourseUIContainer.enterCourseMainScene(context);
        }
    }

    public void enterCastScreenScene(Context context) {
        if (mCourseUIContainer == null) {
            LogHelper.i(TAG, "enterCastScreenScene mCourseUIContainer == null");
            return;
        }
        mCourseUIContainer.enterCastScreenScene(context);
    }

    public void enterPuttingPatternScene() {
        if (mCourseUIContainer == null) {
            LogHelper.i(TAG, "enterPuttingPatternScene mCourseUIContainer == null");
            return;
        }
        // When the settings turn the pattern step off, the flow goes straight to the main scene.
        if (isJustDanceSkipPutPattern()) {
            puttingPatternComplete(BizApplication.getInstance());
            return;
        }
        mCourseUIContainer.enterPuttingPatternScene(BizApplication.getInstance());
    }

    public boolean isLastMotion() {
        CourseModel courseModel = currentCourse();
        if (ObjectHelper.isIllegal(courseModel)) return false;
        List<MotionModel>  motionList = courseModel.motionList;
        if (ObjectHelper.isIllegal(motionList)) return false;

        MotionModel motionModel = currentMotion();
        if (motionModel == null) return false;
        // With three motions this is true only when the current one is at index 2.
        return motionList.indexOf(motionModel) == motionList.size() - 1;
    }

    public boolean is2ndMotion() {
        CourseModel courseModel = currentCourse();
        if (ObjectHelper.isIllegal(courseModel)) return false;
        List<MotionModel>  motionList = courseModel.motionList;
        if (ObjectHelper.isIllegal(motionList)) return false;

        MotionModel motionModel = currentMotion();
        if (motionModel == null) return false;
        // True only when the current motion is at index 1 in the full list, hidden motions
        // included.
        return motionList.indexOf(motionModel) == 1;
    }

    public boolean is1stMotion() {
        CourseModel courseModel = currentCourse();
        if (ObjectHelper.isIllegal(courseModel)) return false;
        List<MotionModel>  motionList = courseModel.motionList;
        if (ObjectHelper.isIllegal(motionList)) return false;

        MotionModel motionModel = currentMotion();
        if (motionModel == null) return false;
        // True only when the current motion is at index 0 in the full list.
        return motionList.indexOf(motionModel) == 0;
    }

    public boolean isJustDance() {
        if (mCourseModel == null) return false;

        // A dance course is either WLQK or a task dance. Returns false when nothing is loaded.
        return mCourseModel.isWLQK() || mCourseModel.isTaskDance();
    }

    public boolean isWLQK() {
        if (mCourseModel == null) return false;
        return mCourseModel.isWLQK();
    }

    public boolean isTaskDance() {
        if (mCourseModel == null) return false;
        return mCourseModel.isTaskDance();
    }

    /**
     * Despite the parameter name, this stores the voice-phone-play flag that getVoicePhonePlay
     * returns.
     */
    public void setVoicePhonePlay(boolean isClickSkip) {
        this.isClickSkip = isClickSkip;
    }
    public boolean getVoicePhonePlay() {
        return isClickSkip;
    }

    public boolean isJustDanceWithoutTV() {
        // Mode 2 is dancing with the phone alone; every other mode of a dance course counts as
        // using the TV.
        return isJustDance() && mJustDanceSelectedMode == 2;
    }

    public boolean isJustDanceByTV() {
        return isJustDance() && mJustDanceSelectedMode != 2;
    }

    public boolean isJustDanceSkipPutPattern() {
        if (!isJustDance()) return false;
        // Reads one settings switch per mode, both defaulting to true: in mode 2 with
        // setting_switch_phone_mode off this returns true. With neither switch ever set, it
        // returns false.
        return (mJustDanceSelectedMode == 2 &&
                !SPManager.getInstance().getBoolean(BizApplication.getInstance(), "setting_switch_phone_mode", true)) ||
                (mJustDanceSelectedMode != 2 &&
                        !SPManager.getInstance().getBoolean(BizApplication.getInstance(), "setting_switch_mirror_tv_mode", true));
    }

    public boolean isJustDanceWithoutTVLandscape() {
        // True only for a phone-only dance set up in landscape.
        return isJustDance() && mJustDanceSelectedMode == 2 && !mIsPhoneJustDancePortrait;
    }

    // 2 为竖屏舞动, 1 为横屏舞动, 0 为其它
    public int getFragmentPageMode() {
        // Phone-only dancing gives 2 for portrait and 1 for landscape. Every other case gives 0.
        if (isJustDanceWithoutTV()) {
            return mIsPhoneJustDancePortrait ? 2 : 1;
        }

        return 0;
    }

    public int getJustDanceDownloadStatus() {
        return mJustDanceDownloadStatus;
    }

    public int getJustDanceSelectedMode() {
        return mJustDanceSelectedMode;
    }

    public int getDanceGroove() {
        // Number of dance groove entries, or 0 when the course or its list is missing.
        if (currentCourse() == null || currentCourse().danceGroove == null) {
            return 0;
        } else {
            return currentCourse().danceGroove.size();
        }
    }
    public boolean getIsJustDanceContinuousMode() {
        return isJustDanceContinuousMode;
    }

    public void setIsJustDanceContinuousMode(boolean isJustDanceContinuousMode) {
        // Ignored unless a dance course is loaded.
        if (isJustDance()) this.isJustDanceContinuousMode = isJustDanceContinuousMode;
    }

    public boolean getJustDanceIsContinuous() {
        return isJustDanceIsContinuous;
    }

    public void setJustDanceIsContinuous(boolean justDanceIsContinuous) {
        isJustDanceIsContinuous = justDanceIsContinuous;
    }

    public int getDanceMenuId() {
        return mDanceMenuId;
    }

    public String getDanceMenuName() {
        // Never returns null.
        if (!TextUtils.isEmpty(mDanceMenuName)) {return mDanceMenuName;}
        return "";
    }

    public int getDanceCourseStartEntrance() {
        return mDanceCourseStartEntrance;
    }

    public void setJDCourseProcessStartByDanceMenu(boolean isJDCourseProcessStartByDanceMenu) {
        this.mJDCourseProcessStartByDanceMenu = isJDCourseProcessStartByDanceMenu;
    }

    public boolean isJDCourseProcessStartByDanceMenu() {
        // The stored value counts only while a dance course is loaded.
        return isJustDance() && mJDCourseProcessStartByDanceMenu;
    }

    public void setIsJustDanceMirror(boolean isJustDanceMirror) {
        mIsJustDanceMirror = isJustDanceMirror;
    }

    public boolean isJustDanceMirror() {
        // Like the flag above, false whenever no dance course is loaded.
        return isJustDance() && mIsJustDanceMirror;
    }

    public void setIsJustDanceFinish(boolean justDanceIsFinish) {
        // Plain flag; no method here acts on it.
        mIsJustDanceFinish = justDanceIsFinish;
    }

    public boolean getIsJustDanceFinish() {
        return mIsJustDanceFinish;
    }
}
