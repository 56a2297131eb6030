/*
 * Builds a saved dance video from the user's camera recording and a course video. The user picks
 * one of two modes and taps save. The course URL is then pre-signed, the course video is
 * downloaded into a cache file if it is missing, and a single-thread executor runs a chain of
 * CAVideoEditor steps that writes a result MP4, which is added to the media store. Progress from
 * both the download and the editor goes through screenRecordListener, which builds a percentage
 * against progressMax, a total computed before the work starts. mSelectMode, cacheVideoPath and
 * ignoreProgress are shared between the UI thread and the worker. onStop cancels the editor and
 * shuts the executor down, and onStart creates a new one.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSBaseActivity;
import com.rennorel.android.biz.course.justdance.solo.view.LoopTextView;
import com.rennorel.android.common.BizMediaManager;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DownloadManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.view.CustomRoundProgressBar;
import com.rennorel.android.thirdparty.gsy.GSYManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.engine.CAVideoEditor;
import com.lansosdk.videoeditor.VideoEditor;
import com.lansosdk.videoeditor.onVideoEditorProgressListener;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YSJDRecordActivity extends YSBSBaseActivity {

    private static final String TAG = YSJDRecordActivity.class.getSimpleName();
    /**
     * Intent extra keys written by start; the URL is read in handleRecord and the duration in
     * getProgressMax.
     */
    private static final String KEY_VIDEO_URL = "video_url";
    private static final String KEY_VIDEO_DURATION = "video_duration";

    /**
     * Values held in mSelectMode; onModeSelected only has branches for MERGE_VIDEO_MODE and
     * ONESELF_VIDEO_MODE, and any other value only updates the field.
     */
    public static final int MODE_EMPTY = 0;
    public static final int MERGE_VIDEO_MODE = 1;
    public static final int ONESELF_VIDEO_MODE = 2;

    private TextView tvRecordMergeVideoText;
    private TextView tvRecordOneselfVideoText;
    private RoundedImageView rivRecordMergeVideoMode;
    private RoundedImageView rivRecordOneselfVideoMode;
    RelativeLayout rlSaveVideo;
    TextView tvSaveProcess;
    CustomRoundProgressBar crpbSaveVideoProgress;
    private LoopTextView loopTextView;
    private CAVideoEditor caVideoEditor;
    /**
     * One worker thread, so the editing steps run strictly one after another and off the main
     * thread; it is replaced in onStart after onStop has shut it down.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Cleared in onStop; the editor's progress callback checks it and cancels caVideoEditor, so a
     * step still running stops once the activity is no longer visible.
     */
    private boolean isExecutorServiceRunning = true;
    /**
     * Last raw value reported by the current progress source; deltas are measured from it.
     */
    int lastProgress;
    /**
     * Running sum of counted progress across all steps, measured against progressMax.
     */
    int curProgress;
    /**
     * Sum of the per-step budgets from getProgressMax, 100 for each step whose progress is
     * counted.
     */
    int progressMax;
    /**
     * Set on the worker around mergeMP4 and cutMP4 so their percentages don't move the bar. It is
     * read inside the posted runnable, so the value at the time that runnable runs is what counts.
     */
    boolean ignoreProgress;
    int saveVideoProgress;
    private int mSelectMode;

    /**
     * True from the first counted progress until an error or the finish; while it is true, the
     * close button asks for confirmation and switching to the other mode is refused.
     */
    boolean isSaveVideo;

    /**
     * Callbacks for the save pipeline; the download and the editor call them from background
     * threads.
     */
    public interface recordVideoListener {
        void onProgress(int progress);
        void onError();
        void onFinish(String mergedVideoPath);
    }

    /**
     * Every callback moves its work onto the main thread before touching views.
     */
    private recordVideoListener screenRecordListener = new recordVideoListener() {
        @Override
        public void onProgress(int progressDelta) {
            UIHandler.post(() -> {
                if (ignoreProgress) {
                    return;
                }
                // Each source reports a cumulative percentage per step, so only the increase is
                // added. For example, lastProgress 40 followed by 70 adds 30. When a new step
                // starts again at 5 after reaching 100, the delta is clamped to 0 and 5 becomes
                // the new base. Ignored reports return early and leave lastProgress unchanged.
                int delta = progressDelta - lastProgress;
                // 有可能EditorVideo重置了progress
                if (delta < 0) {
                    delta = 0;
                }
                lastProgress = progressDelta;
                curProgress += delta;
                // Example: curProgress 250 with progressMax 500 gives a ratio of 0.5, shown as 50.
                // The cap at 99 leaves 100 for onFinish to show.
                float progressRatio = curProgress * 1.0f / progressMax;
                int progress = (int) (progressRatio * 100);
                if (progress > 99) {
                    progress = 99;
                }
                // The first counted progress marks the save as running and disables the save
                // button, so it can't be started twice.
                isSaveVideo = true;
                rlSaveVideo.setClickable(false);
                crpbSaveVideoProgress.setVisibility(View.VISIBLE);
                crpbSaveVideoProgress.setProgress(progress);
                tvSaveProcess.setText(String.format(getResources().getString(
                        R.string.ysjd_save_video_process), progress));
            });
        }

        @Override
        public void onError() {
            // Resets the save UI to its idle state, puts back the download icon that the save
            // click removed, and re-enables the button so the user can try again.
            runOnUiThread(() -> {
                saveVideoProgress = 0;
                isSaveVideo = false;
                rlSaveVideo.setClickable(true);
                crpbSaveVideoProgress.setVisibility(View.INVISIBLE);
                tvSaveProcess.setText("保存舞动视频");
                Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                        R.drawable.icon_ysjd_record_video_download, null);
                if (drawable != null) {
                    // 设置 Drawable 的边界
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tvSaveProcess.setCompoundDrawables(drawable, null, null, null);
                }
                ToastManager.show(YSJDRecordActivity.this, "保存视频出错了，请重试");
            });
        }

        @Override
        public void onFinish(String mergedVideoPath) {
            runOnUiThread(() -> {
                // If the activity is already closing, for example after the user confirmed exit,
                // nothing is shown and the file is not added to the media store.
                if (isFinishing()) {
                    return;
                }
                isSaveVideo = false;
                crpbSaveVideoProgress.setProgress(100);
                tvSaveProcess.setText(String.format(getResources().getString(
                        R.string.ysjd_save_video_process), 100));
                rlSaveVideo.setClickable(false);
                // Registers the result file with the media store so it appears in the gallery,
                // then closes the screen.
                BizMediaManager.insertMP4VideoToMediaStore(BizApplication.getInstance(), mergedVideoPath);
                ToastManager.show(YSJDRecordActivity.this, "保存舞动视频成功，去相册查看吧");
                finish();
            });
        }
    };

    /**
     * Launch helper; videoUrl is the course video source, and duration is compared in
     * getProgressMax with the user's recording duration.
     */
    public static void start(Activity activity, String videoUrl, int duration) {
        Intent intent = new Intent(activity, YSJDRecordActivity.class);
        intent.putExtra(KEY_VIDEO_URL, videoUrl);
        intent.putExtra(KEY_VIDEO_DURATION, duration);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle icicle) {
        // Applied before super.onCreate; onConfigurationChanged applies it again when the screen
        // turns to landscape.
        ScreenAdaptiveManager.setCustomDensitySmallScreen(this, true);
        super.onCreate(icicle);
        BizRecordManager.init();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvRecordMergeVideoText = findViewById(R.id.tv_record_merge_video_mode);
        tvRecordOneselfVideoText = findViewById(R.id.tv_record_oneself_video_mode);
        loopTextView = findViewById(R.id.ltv_loop_text);
        tvSaveProcess = findViewById(R.id.tv_save_process);
        // While a save is running, a dialog asks before closing. The positive choice finishes the
        // activity and the negative choice keeps saving; finishing leads to onStop, which cancels
        // the editor.
        findViewById(R.id.iv_record_close).setOnClickListener(v -> {
            if (isSaveVideo) {
                AlertManager.show(getSupportFragmentManager(),
                        "舞动视频正在保存，确认要现在退出吗",
                        "",
                        "继续保存",
                        "确认退出",
                        true,
                        new AlertManager.AlertListener() {
                            @Override
                            public void onPositive() {
                                YSJDRecordActivity.this.finish();
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            } else {
                YSJDRecordActivity.this.finish();
            }
        });
        crpbSaveVideoProgress = findViewById(R.id.iv_save_video_progress);
        rivRecordMergeVideoMode = findViewById(R.id.riv_record_merge_video_mode);
        rivRecordMergeVideoMode.setCornerRadius(16);
        rivRecordOneselfVideoMode = findViewById(R.id.riv_record_oneself_video_mode);
        rivRecordOneselfVideoMode.setCornerRadius(16);
        rlSaveVideo = findViewById(R.id.rl_save_video);
        // Removing the icon here is undone by onError, which sets it again.
        rlSaveVideo.setOnClickListener(v -> {
            tvSaveProcess.setCompoundDrawables(null, null, null, null);
            handleRecord();
        });
        findViewById(R.id.rl_record_merge_video_mode).setOnClickListener(v -> {
            // Only switching to the other mode is refused during a save; tapping the current mode
            // just applies its styling again.
            if (isSaveVideo && mSelectMode != MERGE_VIDEO_MODE) {
                ToastManager.show(this, "视频正在合成中，无法选择");
                return;
            }
            onModeSelected(MERGE_VIDEO_MODE);
        });
        findViewById(R.id.rl_record_oneself_video_mode).setOnClickListener(v -> {
            if (isSaveVideo && mSelectMode != ONESELF_VIDEO_MODE) {
                ToastManager.show(this, "视频正在合成中，无法选择");
                return;
            }
            onModeSelected(ONESELF_VIDEO_MODE);
        });

        // Merge mode is the default, so mSelectMode is set before any save can read it.
        onModeSelected(MERGE_VIDEO_MODE);

        // Cycles five hint strings, one every 3000 ms.
        loopTextView.setDelayedTime(3000);
        loopTextView.setTextSize(10);
        List<String> loopHintList = new ArrayList<>();
        loopHintList.add(getResources().getString(
                R.string.ysjd_record_loop_hint_1));
        loopHintList.add(getResources().getString(
                R.string.ysjd_record_loop_hint_2));
        loopHintList.add(getResources().getString(
                R.string.ysjd_record_loop_hint_3));
        loopHintList.add(getResources().getString(
                R.string.ysjd_record_loop_hint_4));
        loopHintList.add(getResources().getString(
                R.string.ysjd_record_loop_hint_5));
        loopTextView.setTextList(loopHintList);
        loopTextView.startLoop();
    }

    /**
     * Set in handleRecord from the pre-signed URL; in merge mode the worker may point it at the
     * cut course clip, and later reads then see that file.
     */
    private String cacheVideoPath;

    /**
     * Entry point of the save. With no URL it logs and returns, so no progress or error UI
     * appears.
     */
    private void handleRecord() {
        String videoUrl = getIntent().getStringExtra(KEY_VIDEO_URL);
        if (TextUtils.isEmpty(videoUrl)) {
            AliLogManager.loge(BizRecordManager.TAG, "handleRecord videoUrl isEmpty");
            return;
        }
        // The pre-signed URL decides the cache file path, which must be set before getProgressMax
        // because that method checks whether the file exists.
        CommonFactory.preSignUrl(videoUrl, new CommonFactory.PreSignUrlListener() {
            @Override
            public void onSuccess(@androidx.annotation.NonNull String realUrl) {
                if (TextUtils.isEmpty(realUrl)) {
                    AliLogManager.loge(BizRecordManager.TAG, "executorService TextUtils.isEmpty(videoUrl)");
                    return;
                }
                // 渲染相关的准备工作
                cacheVideoPath = GSYManager.getCacheFilePath(realUrl);
                // Computed before the download starts, so the download's own progress falls within
                // the total.
                progressMax = getProgressMax();
                File videoFile = new File(cacheVideoPath);
                if (videoFile.exists()) {
                    handleVideoEdit();
                } else {
                    handleVideoDownload(realUrl);
                }
            }

            @Override
            public void onFailure(@androidx.annotation.NonNull Throwable e) {
                AliLogManager.loge(TAG, "handleRecord preSignUrl onFailure " + e.toString());
            }
        });
    }

    /**
     * Adds up 100 per step whose progress will be counted, following the branches of
     * handleVideoEdit. Example: cache present, user video 1280x720, merge mode, heights differ
     * gives transpose 100 + scale 100 + final merge 100 = 300. Any exception, such as a
     * non-numeric width, gives 100.
     */
    private int getProgressMax() {
        try {
            int hasVideoEditSceneSum = 0;
            // The download counts as a step only when the cache file is not there yet.
            if (!new File(cacheVideoPath).exists()) {
                hasVideoEditSceneSum += 100;
            }
            String userMP4Width = BizRecordManager.getVideoWidth(BizRecordManager.getUserMP4Path());
            String userMP4Height = BizRecordManager.getVideoHeight(BizRecordManager.getUserMP4Path());
            if (Integer.parseInt(userMP4Width) > Integer.parseInt(userMP4Height)) {
                hasVideoEditSceneSum += 100;
            }
            // Own-video mode counts splitMP3, plus cutMP3 when the user's recording is shorter
            // than the course duration passed in the intent.
            if (mSelectMode == ONESELF_VIDEO_MODE) {
                hasVideoEditSceneSum += 100;
                int userVideoDuration = BizRecordManager.getUserVideoDuration();
                int cacheVideoDuration = getIntent().getIntExtra(KEY_VIDEO_DURATION, 0);
                if (userVideoDuration < cacheVideoDuration) {
                    hasVideoEditSceneSum += 100;
                }
            } else {
                // Merge mode counts a scale step when the heights differ; mergeMP4 and cutMP4 are
                // not counted because their progress is ignored.
                String cacheVideoHeight = BizRecordManager.getVideoHeight(cacheVideoPath);
                if (!userMP4Height.equals(cacheVideoHeight)) {
                    hasVideoEditSceneSum += 100;
                }
            }
            // The final merge, either mergeVideo or mergeMP32MP4.
            hasVideoEditSceneSum += 100;
            return hasVideoEditSceneSum;
        } catch (Exception e) {
            return 100;
        }
    }

    /**
     * Downloads to the path derived from the same URL that handleRecord used, so completion can
     * check cacheVideoPath.
     */
    private void handleVideoDownload(@androidx.annotation.NonNull String videoUrl) {

        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload url " + videoUrl);
        String filePath = GSYManager.getCacheFilePath(videoUrl);

        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload filePath " + filePath);

        DownloadManager.getInstance().download(
                videoUrl,
                filePath,
                true,
                new DownloadManager.DownloadListener() {
                    @Override
                    public void pending(@androidx.annotation.NonNull String url) {

                    }

                    @Override
                    public void connected() {
                        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload connected");
                    }

                    @Override
                    public void progress(int progress) {
                        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload progress " + progress);
                        // Download percentages feed the same accumulator as the editor steps.
                        screenRecordListener.onProgress(progress);
                    }

                    @Override
                    public void completed(@androidx.annotation.NonNull String url, int progress) {
                        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload completed");
                        // Editing starts only if the file is really there; otherwise the failure
                        // is only logged.
                        File videoFile = new File(cacheVideoPath);
                        if (videoFile.exists()) {
                            handleVideoEdit();
                        } else {
                            AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload completed error cacheVideoPath not exists");
                        }
                    }

                    @Override
                    public void error(@androidx.annotation.NonNull String url, int progress, @androidx.annotation.NonNull Throwable failed) {
                        AliLogManager.loge(BizRecordManager.TAG, "handleVideoDownload error " + failed.toString());
                        // A failed download resets the save UI through onError.
                        screenRecordListener.onError();
                    }

                    @Override
                    public void retry(int attempt) {

                    }

                });
    }

    /**
     * Hands the editing chain to the worker. If onStop has shut the executor down and onStart has
     * not run again, it reports an error instead.
     */
    private void handleVideoEdit() {

        if (executorService.isShutdown()) {
            AliLogManager.loge(BizRecordManager.TAG, "handleVideoEdit executorService.isShutdown");
            screenRecordListener.onError();
            return;
        }

        // Each editor call returns a boolean; on false the chain calls onError and stops, so later
        // steps never see a missing intermediate file.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                boolean isMain = (Looper.getMainLooper() == Looper.myLooper());
                AliLogManager.loge(BizRecordManager.TAG, "isMain " + isMain);
                // A new editor for each save; onStop cancels it through this field.
                caVideoEditor = new CAVideoEditor();
                caVideoEditor.setOnProgessListener(new onVideoEditorProgressListener() {
                    @Override
                    public void onProgress(VideoEditor v, int percent) {
                        AliLogManager.loge(BizRecordManager.TAG, "handleRecord onProgress " + percent);
                        screenRecordListener.onProgress(percent);
                        // Checked on every progress report so a step in progress is cancelled
                        // after onStop.
                        if (!isExecutorServiceRunning) {
                            caVideoEditor.cancel();
                        }
                    }
                });

                AliLogManager.loge(BizRecordManager.TAG, "mergeMP4 start");
                ignoreProgress = true;
                // Merges the camera recording into the user MP4 path; every later step reads from
                // that file.
                boolean mergedSuccess = caVideoEditor.mergeMP4(BizRecordManager.getCameraRecordPath(),
                        BizRecordManager.getUserMP4Path());
                AliLogManager.loge(BizRecordManager.TAG, "mergeMP4 end");
                if (!mergedSuccess) {
                    AliLogManager.loge(BizRecordManager.TAG, "mergeMP4 fail");
                    screenRecordListener.onError();
                    return;
                }
                if (FileManager.illegal(BizRecordManager.getUserMP4Path())) {
                    AliLogManager.loge(BizRecordManager.TAG, "handleRecord UserMP4Path illegal");
                    screenRecordListener.onError();
                    return;
                }
                String userMP4Width = BizRecordManager.getVideoWidth(BizRecordManager.getUserMP4Path());
                AliLogManager.loge(BizRecordManager.TAG, "userMP4Width " + userMP4Width);
                String userMP4Height = BizRecordManager.getVideoHeight(BizRecordManager.getUserMP4Path());
                AliLogManager.loge(BizRecordManager.TAG, "userMP4Height " + userMP4Height);
                String userMP4ForMergeVideo = BizRecordManager.getUserMP4Path();
                // Progress from transpose and scale counts again, matching their budgets in
                // getProgressMax.
                ignoreProgress = false;
                // The width and height strings are parsed here; a non-numeric value throws on the
                // worker thread and is reported through onError below.
                if (Integer.parseInt(userMP4Width) > Integer.parseInt(userMP4Height)) {
                    // 横向的录制视频先做转置
                    AliLogManager.loge(BizRecordManager.TAG, "transpose start");
                    // The height is read again afterwards because transposing swaps the sides, and
                    // the scale check below compares the new height.
                    boolean transposeResult = caVideoEditor.transpose(BizRecordManager.getUserMP4Path(),
                            BizRecordManager.getUserTransposeMP4Path());
                    AliLogManager.loge(BizRecordManager.TAG, "transpose end");
                    if (!transposeResult) {
                        AliLogManager.loge(BizRecordManager.TAG, "transpose fail");
                        screenRecordListener.onError();
                        return;
                    }
                    userMP4ForMergeVideo = BizRecordManager.getUserTransposeMP4Path();
                    userMP4Height = BizRecordManager.getVideoHeight(userMP4ForMergeVideo);
                    AliLogManager.loge(BizRecordManager.TAG, "userMP4Height after transpose " + userMP4Height);
                }
                // Own-video mode skips scaling and video cutting and only swaps the audio.
                if (mSelectMode == ONESELF_VIDEO_MODE) {
                    handleSelfVideoEdit(userMP4ForMergeVideo, cacheVideoPath);
                    return;
                }
                String cacheVideoHeight = BizRecordManager.getVideoHeight(cacheVideoPath);
                String cacheVideoWidth = BizRecordManager.getVideoWidth(cacheVideoPath);
                AliLogManager.loge(BizRecordManager.TAG, "cacheVideoHeight " + cacheVideoHeight);
                // The heights are compared as strings; any difference scales the user video to the
                // course video's width and height before merging, and equal heights skip that
                // step.
                if (!userMP4Height.equals(cacheVideoHeight)) {
                    AliLogManager.loge(BizRecordManager.TAG, "scale start");
                    boolean scaleResult = caVideoEditor.scale(userMP4ForMergeVideo,
                            BizRecordManager.getUserScaleMP4Path(),
                            cacheVideoWidth,
                            cacheVideoHeight);
                    AliLogManager.loge(BizRecordManager.TAG, "scale end");
                    if (!scaleResult) {
                        AliLogManager.loge(BizRecordManager.TAG, "scale fail");
                        screenRecordListener.onError();
                        return;
                    }
                    userMP4ForMergeVideo = BizRecordManager.getUserScaleMP4Path();
                }
                // Durations arrive as strings and are parsed. Example: user 25400 and course 30000
                // cut the course from 0 to 25, since 25400 / 1000 drops the fraction.
                String userMP4Duration = BizRecordManager.getVideoDuration(userMP4ForMergeVideo);
                AliLogManager.loge(BizRecordManager.TAG, "userMP4Duration " + userMP4Duration);
                String cacheVideoMP4Duration = BizRecordManager.getVideoDuration(cacheVideoPath);
                AliLogManager.loge(BizRecordManager.TAG, "cacheVideoMP4Duration " + cacheVideoMP4Duration);
                int userCacheVideoDuration = Integer.parseInt(userMP4Duration);
                int cacheVideoDuration = Integer.parseInt(cacheVideoMP4Duration);
                if (userCacheVideoDuration < cacheVideoDuration) {
                    AliLogManager.loge(BizRecordManager.TAG, "cutMP4 start");
                    ignoreProgress = true;
                    boolean cutVideoReuslt = caVideoEditor.cutMP4(cacheVideoPath,
                            BizRecordManager.getVideoInterceptMP4(),
                            DateHelper.getTimeBySecond(0),
                            DateHelper.getTimeBySecond(userCacheVideoDuration / 1000));
                    AliLogManager.loge(BizRecordManager.TAG, "cutMP4 end");
                    // The field moves to the cut clip before the result is checked, so the final
                    // merge reads the shortened course video.
                    cacheVideoPath = BizRecordManager.getVideoInterceptMP4();
                    if (!cutVideoReuslt) {
                        AliLogManager.loge(BizRecordManager.TAG, "cutMP4 fail");
                        screenRecordListener.onError();
                        return;
                    }
                }
                // The final step combines the user video and the course video into the result
                // path.
                String mergeVideoPath = BizRecordManager.getResultMP4Path();
                ignoreProgress = false;
                AliLogManager.loge(BizRecordManager.TAG, "mergeVideo start");
                boolean mergeVideoResult = caVideoEditor.mergeVideo(userMP4ForMergeVideo,
                        cacheVideoPath,
                        mergeVideoPath);
                AliLogManager.loge(BizRecordManager.TAG, "mergeVideo end");
                if (!mergeVideoResult) {
                    AliLogManager.loge(BizRecordManager.TAG, "mergeVideo fail");
                    screenRecordListener.onError();
                    return;
                }
                screenRecordListener.onFinish(mergeVideoPath);
                } catch (NumberFormatException e) {
                    // Also covers parsing in handleSelfVideoEdit, which runs inside this try.
                    AliLogManager.loge(BizRecordManager.TAG, "handleVideoEdit parse fail " + e.toString());
                    screenRecordListener.onError();
                }
            }
        });
    }

    /**
     * Runs on the worker and keeps the user's video while replacing its audio with the course
     * soundtrack: split the course audio, shorten it if the user video is shorter, then merge it
     * in. The cacheVideoPath parameter hides the field.
     */
    private void handleSelfVideoEdit(String userMP4Path,
                                     String cacheVideoPath) {
        AliLogManager.loge(BizRecordManager.TAG, "splitMP3 start");
        // 分离音轨
        boolean splitMP3Reuslt = caVideoEditor.splitMP3(cacheVideoPath, BizRecordManager.getBackgroundMP3Path());
        AliLogManager.loge(BizRecordManager.TAG, "splitMP3 end");
        if (!splitMP3Reuslt) {
            AliLogManager.loge(BizRecordManager.TAG, "splitMP3 fail");
            screenRecordListener.onError();
            return;
        }
        String userMP4Duration = BizRecordManager.getVideoDuration(userMP4Path);
        AliLogManager.loge(BizRecordManager.TAG, "userMP4Duration " + userMP4Duration);
        String cacheVideoMP4Duration = BizRecordManager.getVideoDuration(cacheVideoPath);
        AliLogManager.loge(BizRecordManager.TAG, "cacheVideoMP4Duration " + cacheVideoMP4Duration);
        int userCacheVideoDuration = Integer.parseInt(userMP4Duration);
        int cacheVideoDuration = Integer.parseInt(cacheVideoMP4Duration);
        String backgroundMP3Path = BizRecordManager.getBackgroundMP3Path();
        // Example: a user video of 25400 and a course of 30000 cut the audio from 0 to 25.
        if (userCacheVideoDuration < cacheVideoDuration) {
            AliLogManager.loge(BizRecordManager.TAG, "cutMP3 start");
            boolean cutMP3Result = caVideoEditor.cutMP3(BizRecordManager.getBackgroundMP3Path(),
                    BizRecordManager.getBackgroundInterceptMP3Path(),
                    DateHelper.getTimeBySecond(0),
                    DateHelper.getTimeBySecond(userCacheVideoDuration / 1000));
            AliLogManager.loge(BizRecordManager.TAG, "cutMP3 end");
            // The background path moves to the cut file before the result is checked, so the merge
            // uses the shortened audio.
            backgroundMP3Path = BizRecordManager.getBackgroundInterceptMP3Path();
            if (!cutMP3Result) {
                AliLogManager.loge(BizRecordManager.TAG, "cutMP3 fail");
                screenRecordListener.onError();
                return;
            }
        }
        String resultMP4Path = BizRecordManager.getResultMP4Path();
        // Combines the user video with the chosen background audio into the result path passed to
        // onFinish.
        boolean mergeMP32MP4Result = caVideoEditor.mergeMP32MP4(userMP4Path,
                backgroundMP3Path,
                resultMP4Path);
        if (!mergeMP32MP4Result) {
            AliLogManager.loge(BizRecordManager.TAG, "mergeMP32MP4 fail");
            screenRecordListener.onError();
            return;
        }
        screenRecordListener.onFinish(resultMP4Path);
    }

    /**
     * Highlights the chosen mode's border and label, resets the other, and stores the mode that
     * getProgressMax and handleVideoEdit later read; a border color of 0 is fully transparent.
     */
    private void onModeSelected(int selectMode) {
        mSelectMode = selectMode;
        switch (mSelectMode) {
            case MERGE_VIDEO_MODE:
                rivRecordMergeVideoMode.setBorderColor(Color.parseColor("#ff2b59"));
                tvRecordMergeVideoText.setTextColor(Color.parseColor("#ff2b59"));
                tvRecordOneselfVideoText.setTextColor(Color.parseColor("#ffffff"));
                rivRecordOneselfVideoMode.setBorderColor(0);
                break;
            case ONESELF_VIDEO_MODE:
                rivRecordOneselfVideoMode.setBorderColor(Color.parseColor("#ff2b59"));
                tvRecordMergeVideoText.setTextColor(Color.parseColor("#ffffff"));
                tvRecordOneselfVideoText.setTextColor(Color.parseColor("#ff2b59"));
                rivRecordMergeVideoMode.setBorderColor(0);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(@androidx.annotation.NonNull Configuration newConfig) {
        // Applied again before super handles the change, like in onCreate.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ScreenAdaptiveManager.setCustomDensitySmallScreen(this, true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-arms cancellation checks and replaces an executor that onStop shut down.
        isExecutorServiceRunning = true;
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AliLogManager.loge(BizRecordManager.TAG, "caVideoEditor cancel start");
        // Any running editor step is cancelled here, both directly and through its progress check,
        // and handleVideoEdit calls on the shut-down executor report onError.
        isExecutorServiceRunning = false;
        if (caVideoEditor != null) {
            caVideoEditor.cancel();
        }
        if (executorService != null) {
            // shutdownNow stops the worker; onStart makes a new executor so a later save on this
            // instance can run.
            executorService.shutdownNow();
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_record;
    }
}
