/*
 * Drives one BizGSYVideoPlayer per screen and reports its playback to a GSYListener and, for the
 * course entrance, to analytics. startPlay configures the shared GSYVideoManager (mute on init,
 * IJK options, timeout) and starts lazy cached playback. Only when a listener is already set does
 * it poll position every 25 ms and map player state changes to listener calls. Progress, stall
 * count and last status gathered there are read by the exit event that release sends. release
 * stops the poller, sends that event once and releases all videos. Static helpers map a URL to its
 * MD5-named cache file.
 */
package com.rennorel.android.thirdparty.gsy;

import android.text.TextUtils;
import android.view.View;

import com.rennorel.android.BizApplication;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.CacheManager;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.danikula.videocache.file.Md5FileNameGenerator;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.GSYModel;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IPlayerInitSuccessListener;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class GSYManager {

    /**
     * Only ENTRANCE_YSJD_COURSE changes behaviour in this class; it enables progress recording and
     * analytics events.
     */
    public static final int ENTRANCE_YSJD_DETAIL_PREVIEW = 1;
    public static final int ENTRANCE_YSJD_COURSE = 2;
    public static final int ENTRANCE_YSLN_COURSE = 3;

    private GSYListener gsyListener;
    /**
     * Single thread that runs the 25 ms progress poll; release shuts it down, and a shut-down
     * executor accepts no new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
    /**
     * Handle of the running poll, cancelled before startPlay schedules a new one so two polls
     * never run for this manager at once.
     */
    private ScheduledFuture<?> mProgressFuture;
    /**
     * Set when the player reaches the auto-complete state and passed to onComplete from the
     * VideoAllCallBack. It is reset on each startPlay and on release.
     */
    private boolean isAutoComplete = false;
    private static final String TAG = "GSYManager";
    /**
     * Limits the first-frame event to one report per manager instance; it is never reset, so later
     * startPlay calls send no new first-frame event.
     */
    private boolean hasTrackVideoBeenPlayed = false;

    private int mVideoFrozenCount = 0;//视频卡顿次数
    private long mVideoPlayInitTime;//开始播放的时间，用于计算首帧时长
    /**
     * Stays 0 until the first-frame event is sent, which makes the rebuffer event's one-second
     * check pass for stalls before the first frame.
     */
    private long firstFrameTimestamp;//首帧时间戳

    private boolean mIsTrackDancePageExitCalled = false;//检查trackExitDancePageGioEvent是否多次调用

    private String mCurrentStatus = "";//extraInfo	printableCharacter	“正常”，“卡顿”，“失败”
    /**
     * These progress values are atomic because the poll thread writes them and release reads them
     * on the caller's thread.
     */
    private AtomicLong mCurrent = new AtomicLong(0);//当前进度
    private AtomicLong mTotal = new AtomicLong(0);//总时长
    private AtomicLong mLastCurrent = new AtomicLong(0);//记录上一帧进度

    /**
     * Defaults to 0, which matches none of the constants, so without setEntrance no progress is
     * recorded and no analytics are sent.
     */
    private int mEntrance; //进入的页面入口

    /**
     * State from the previous onStateChanged call. The rebuffer tracker reads it before it is
     * overwritten.
     */
    private int lastState;

    public void setEntrance(int entrance) {
        mEntrance = entrance;
    }

    public void startPlay(final BizGSYVideoPlayer bizGSYVideoPlayer, String url, final boolean loop, final boolean isMute) {
        mVideoPlayInitTime = System.currentTimeMillis();
        //检查并清理缓存
        CacheManager.getInstance().checkHasOutOfCache(BizApplication.getInstance());

        // 播放前监听
        GSYVideoManager.instance().setPlayerInitSuccessListener(new IPlayerInitSuccessListener() {
            @Override
            public void onPlayerInitSuccess(IMediaPlayer imediaPlayer, GSYModel gsyModel) {
                GSYVideoManager.instance().setNeedMute(isMute);
            }
        });
        GSYVideoType.setShowType(4);
        bizGSYVideoPlayer.getBackButton().setVisibility(View.GONE);
        View startButton = bizGSYVideoPlayer.getStartButton();
        startButton.setVisibility(View.GONE);
        // The analytics agent is told of the start button's visibility change alongside the direct
        // call.
        VdsAgent.onSetViewVisibility(startButton, View.GONE);
        bizGSYVideoPlayer.hideAllWidget();
        bizGSYVideoPlayer.setLooping(loop);
        List<VideoOptionModel> optionModelList = new ArrayList<>();
        optionModelList.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-buffer-size", 1024 * 1024 * 1024));//最大缓存大小为1024M
        optionModelList.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzemaxduration", 100));
        optionModelList.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", 1));//开启accurate-seek
        optionModelList.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0));//开启seekTo后不卡顿
        optionModelList.add(new VideoOptionModel(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "reconnect", 5));//seekTo的时候需要重连
        GSYVideoManager.instance().setOptionModelList(optionModelList);
        GSYVideoManager.instance().setTimeOut(10000, false);

        // The cache flag is true, and the cache directory is the one getCacheFilePath builds on.
        bizGSYVideoPlayer.setUpLazy(url, true,
                new File(FileManager.getStreamMediaCachePath(BizApplication.getInstance())), null, "");
        bizGSYVideoPlayer.startPlayLogic();
        // Cleared after starting so a completion left from an earlier video is not reported as
        // automatic.
        isAutoComplete = false;

        // Without a listener already set, no progress polling, state listener or callback is
        // attached for this play.
        if (gsyListener != null) {

            if (mProgressFuture != null) {
                mProgressFuture.cancel(false);
            }
            // Polling starts at once and repeats every 25 ms, 40 times a second, on the executor
            // thread, so onProgress is delivered off the calling thread. It receives the duration
            // as its second argument.
            mProgressFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Checked on each tick, so a listener cleared after scheduling stops the
                    // reports without cancelling the task.
                    if (gsyListener == null) {
                        return;
                    }
                    long currentPosition = bizGSYVideoPlayer.getCurrentPositionWhenPlaying();
                    long duration = bizGSYVideoPlayer.getDuration();
                    recordProgress(currentPosition, duration);
                    String netSpeedText = bizGSYVideoPlayer.getNetSpeedText();
                    gsyListener.onProgress(currentPosition, duration, netSpeedText);
                }
            }, 0, 25, TimeUnit.MILLISECONDS);
            bizGSYVideoPlayer.setGSYStateUiListener(new GSYStateUiListener() {
                @Override
                public void onStateChanged(int state) {
                    LogHelper.i(TAG, "onStateChanged " + state);

                    if (state == GSYVideoPlayer.CURRENT_STATE_AUTO_COMPLETE) {//播放结束状态需要特殊处理
                        isAutoComplete = true;
                        gsyListener.onComplete(true);
                    } else if (state == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
                        // Only the course entrance records status and sends analytics; the
                        // listener is called for every entrance.
                        if (mEntrance == ENTRANCE_YSJD_COURSE) {
                            mCurrentStatus = "正常";
                            trackFirstFrameGioEvent();
                        }
                        gsyListener.onPlaying(bizGSYVideoPlayer);
                    } else if (state == GSYVideoPlayer.CURRENT_STATE_PLAYING_BUFFERING_START) {
                        if (mEntrance == ENTRANCE_YSJD_COURSE) {
                            // Counted on every buffering start, including those the rebuffer event
                            // skips, so the exit count can exceed the number of rebuffer events.
                            mVideoFrozenCount++;
                            mCurrentStatus = "卡顿";
                            trackRebuffDancePageGioEvent();
                        }
                        gsyListener.onBuffering();
                    } else if (state == GSYVideoPlayer.CURRENT_STATE_PAUSE) {
                        gsyListener.onPause();
                    } else if (state == GSYVideoPlayer.CURRENT_STATE_ERROR) {
                        if (mEntrance == ENTRANCE_YSJD_COURSE) {
                            mCurrentStatus = "失败";
                            trackPlayerFailDancePageGioEvent();
                        }
                        gsyListener.onError();
                    }
                    // Stored last, after the trackers ran, so trackRebuffDancePageGioEvent
                    // compares against the previous state rather than this one.
                    lastState = state;
                }
            });
            // Of these callbacks only onComplete forwards anything. It passes the flag set by the
            // auto-complete state, which is false when no auto-complete state was seen since
            // startPlay.
            bizGSYVideoPlayer.setVideoAllCallBack(new VideoAllCallBack() {
                @Override
                public void onComplete(String url, Object... objects) {
                    LogHelper.i(TAG, "onComplete isAutoComplete : " + isAutoComplete);
                    gsyListener.onComplete(isAutoComplete);
                }

                @Override
                public void onAutoComplete(String url, Object... objects) {
                }

                @Override
                public void onClickStartIcon(String url, Object... objects) {

                }

                @Override
                public void onClickStartError(String url, Object... objects) {

                }

                @Override
                public void onClickStop(String url, Object... objects) {

                }

                @Override
                public void onClickStopFullscreen(String url, Object... objects) {

                }

                @Override
                public void onClickResume(String url, Object... objects) {

                }

                @Override
                public void onClickResumeFullscreen(String url, Object... objects) {

                }

                @Override
                public void onClickSeekbar(String url, Object... objects) {

                }

                @Override
                public void onClickSeekbarFullscreen(String url, Object... objects) {

                }

                @Override
                public void onPrepared(String url, Object... objects) {

                }

                @Override
                public void onQuitFullscreen(String url, Object... objects) {

                }

                @Override
                public void onEnterFullscreen(String url, Object... objects) {

                }

                @Override
                public void onEnterSmallWidget(String url, Object... objects) {

                }

                @Override
                public void onQuitSmallWidget(String url, Object... objects) {

                }

                @Override
                public void onPlayError(String url, Object... objects) {

                }

                @Override
                public void onClickBlank(String url, Object... objects) {

                }

                @Override
                public void onClickBlankFullscreen(String url, Object... objects) {

                }

                @Override
                public void onStartPrepared(String url, Object... objects) {

                }

                @Override
                public void onTouchScreenSeekVolume(String url, Object... objects) {

                }

                @Override
                public void onTouchScreenSeekPosition(String url, Object... objects) {

                }

                @Override
                public void onTouchScreenSeekLight(String url, Object... objects) {

                }

            });
        }
    }

    public void release() {
        try {
            // shutdownNow stops the progress poll; a failure here is printed and does not stop the
            // rest of the release.
            if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
                scheduledExecutorService.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sent before the videos are released, using the progress, stall count and status gathered
        // during playback.
        trackExitDancePageGioEvent();
        // Cleared so a later player init does not apply this manager's mute setting.
        GSYVideoManager.instance().setPlayerInitSuccessListener(null);
        GSYVideoManager.releaseAllVideos();
        // Reset so no auto-complete flag from this video remains.
        isAutoComplete = false;

    }

    public void setGSYListener(GSYListener gsyListener) {
        this.gsyListener = gsyListener;
    }

    public void setVideoMute(boolean mute) {
        // With no player or media player yet, there is nothing to set and the call returns.
        if (GSYVideoManager.instance().getPlayer() == null || GSYVideoManager.instance().getPlayer().getMediaPlayer() == null) {
            return;
        }
        try {
            // Volume 0 silences both channels, and 1.0 restores full volume on both.
            if (mute) {
                GSYVideoManager.instance().getPlayer().getMediaPlayer().setVolume(0, 0);
            } else {
                GSYVideoManager.instance().getPlayer().getMediaPlayer().setVolume(1.0f, 1.0f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getCacheFilePath(String url) {
        String cachePath = FileManager.getStreamMediaCachePath(BizApplication.getInstance());
        // The name depends only on the URL, so the same URL always maps to the same path under the
        // stream-media cache directory.
        String name = new Md5FileNameGenerator().generate(url);
        return cachePath + File.separator + name;
    }

    public static String getCacheFileName(String url) {
        // Same name as the last segment of getCacheFilePath for that URL.
        return new Md5FileNameGenerator().generate(url);
    }

    /**
     * Listener for playback events; onProgress runs on the executor thread.
     */
    public interface GSYListener {
        void onPlaying(BizGSYVideoPlayer bizGSYVideoPlayer);

        void onPause();

        void onError();

        void onBuffering();

        void onProgress(long current, long percent, String netSpeed);

        void onComplete(boolean isAutoComplete);
    }

    private void recordProgress(long currentPosition, long duration) {
        // Only the course entrance records progress.
        if (mEntrance != ENTRANCE_YSJD_COURSE)
            return;
        // Zero samples are skipped, so they never overwrite recorded progress.
        if (currentPosition == 0 || duration == 0)
            return;

        // 只记录向前推进的进度
        if (mLastCurrent == null || (mLastCurrent != null && mLastCurrent.get() != 0 && mLastCurrent.get() >= currentPosition))
            return;

        // Example: with a last value of 30 000, a sample of 29 000 after a backward seek is
        // dropped and a later 31 000 is stored, so the exit percentage reflects the furthest point
        // watched.
        if (mCurrent != null) mCurrent.getAndSet(currentPosition);
        if (mTotal != null) mTotal.getAndSet(duration);
        mLastCurrent.getAndSet(currentPosition);
    }

    /**
     * 上报首帧的埋点信息，只上报一次
     * 上报参数包括：
     * duration	printableCharacter	从startPlay到首次进入播放状态经过的时间（秒）
     * courseName	printableCharacter	视频名称
     * usingPattern	printableCharacter	用户使用授权模式
     * isContinuous	numString	“连跳”，“未连跳”
     * danceMenu	printableCharacter	连跳时上报
     */
    private void trackFirstFrameGioEvent() {
        // With no current course nothing is sent and the once-only flag stays unset, so a later
        // playing state can still report.
        CourseModel course = YSBSCourseService.getInstance().currentCourse();
        if (course == null) {
            return;
        }
        if (hasTrackVideoBeenPlayed) {
            return;
        }
        try {
            // The flag is set before the event is built, so a failure while building it still
            // counts as reported.
            hasTrackVideoBeenPlayed = true;
            // Marks the start of the one-second window that the rebuffer event waits out.
            firstFrameTimestamp = System.currentTimeMillis();
            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", course.courseName);
            jsonObject.put("usingPattern", GIOManager.getUsingPattern());
            boolean isContinuous = YSBSCourseService.getInstance().getJustDanceIsContinuous();
            jsonObject.put("isContinuous", isContinuous ? "连跳" : "未连跳");
            if (isContinuous) {
                jsonObject.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            }
            // Seconds as a float: 2 350 ms after startPlay becomes "2.35".
            jsonObject.put("duration", String.valueOf((System.currentTimeMillis() - mVideoPlayInitTime) / 1000F));
            growingIO.track("client_dancepage_firstframe", jsonObject);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "trackFirstFrameGioEvent Exception : " + e.toString());
        }
    }

    /**
     * 离开舞蹈页面调用，只上报一次
     * <p>
     * percentage	numString	0-1的小数，“最大观看进度/舞蹈总长度”
     * usingPattern	printableCharacter	用户使用授权模式
     * isContinuous	numString	“连跳”，“未连跳”
     * danceMenu	printableCharacter	连跳时上报
     * count	numString	舞蹈卡顿的次数
     * extraInfo	printableCharacter	“正常”，“卡顿”，“失败”
     * courseName	printableCharacter	视频名称
     */
    private void trackExitDancePageGioEvent() {
        // The exit event is sent only for the course entrance and only once per manager.
        if (mEntrance != ENTRANCE_YSJD_COURSE)
            return;

        if (mIsTrackDancePageExitCalled)
            return;

        CourseModel course = YSBSCourseService.getInstance().currentCourse();
        if (course == null) {
            return;
        }
        try {
            // Set before the event is built, so an exception while building it still blocks a
            // second attempt.
            mIsTrackDancePageExitCalled = true;

            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", course.courseName);
            jsonObject.put("usingPattern", GIOManager.getUsingPattern());
            boolean isContinuous = YSBSCourseService.getInstance().getJustDanceIsContinuous();
            jsonObject.put("isContinuous", isContinuous ? "连跳" : "未连跳");
            if (isContinuous) {
                jsonObject.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            }
            jsonObject.put("count", String.valueOf(mVideoFrozenCount));

            if (mCurrent != null && mTotal != null) {
                long currentProgress = 0;
                long totalProgress = 0;
                currentProgress = mCurrent.get();
                totalProgress = mTotal.get();
                // A zero total means no progress was recorded, and then the percentage is left
                // out. For example, 45 000 of 180 000 ms gives "0.25".
                if (totalProgress != 0) {
                    jsonObject.put("percentage", String.valueOf(currentProgress / (float) totalProgress));
                }
            }
            // The status stays empty until the first playing, buffering or error state on the
            // course entrance, and then extraInfo is omitted.
            if (!TextUtils.isEmpty(mCurrentStatus)) {
                jsonObject.put("extraInfo", mCurrentStatus);
            }
            growingIO.track("client_dancepage_exit", jsonObject);

        } catch (Exception e) {
            AliLogManager.loge(TAG, "trackExitDancePageGioEvent Exception : " + e.toString());
        }
    }

    /**
     * 卡顿上报
     * usingPattern	printableCharacter	用户使用授权模式
     * isContinuous	numString	“连跳”，“未连跳”
     * danceMenu	printableCharacter	连跳时上报
     * courseName	printableCharacter	视频名称
     */
    private void trackRebuffDancePageGioEvent() {
        CourseModel course = YSBSCourseService.getInstance().currentCourse();
        if (course == null) {
            return;
        }

        // Stalls within one second of the first-frame event are not reported.
        if (System.currentTimeMillis() - firstFrameTimestamp < 1000L) {
            return;
        }

        // 连续的缓冲状态只上报一次
        if (lastState == GSYVideoPlayer.CURRENT_STATE_PLAYING_BUFFERING_START)
            return;

        try {
            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", course.courseName);
            jsonObject.put("usingPattern", GIOManager.getUsingPattern());
            boolean isContinuous = YSBSCourseService.getInstance().getJustDanceIsContinuous();
            jsonObject.put("isContinuous", isContinuous ? "连跳" : "未连跳");
            if (isContinuous) {
                jsonObject.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            }
            growingIO.track("client_dancepage_rebuff", jsonObject);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "trackRebuffDancePageGioEvent Exception : " + e.toString());
        }
    }

    /**
     * 播放失败
     * usingPattern	printableCharacter	用户使用授权模式
     * isContinuous	numString	“连跳”，“未连跳”
     * danceMenu	printableCharacter	连跳时上报
     * courseName	printableCharacter	视频名称
     */
    private void trackPlayerFailDancePageGioEvent() {
        // No event is sent without a current course.
        CourseModel course = YSBSCourseService.getInstance().currentCourse();
        if (course == null) {
            return;
        }
        try {
            GrowingIO growingIO = GrowingIO.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", course.courseName);
            jsonObject.put("usingPattern", GIOManager.getUsingPattern());
            boolean isContinuous = YSBSCourseService.getInstance().getJustDanceIsContinuous();
            jsonObject.put("isContinuous", isContinuous ? "连跳" : "未连跳");
            if (isContinuous) {
                jsonObject.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            }
            jsonObject.put("extraInfo", "");
            growingIO.track("client_dancepage_player_fail", jsonObject);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "trackPlayerFailDancePageGioEvent Exception : " + e.toString());
        }
    }

}
