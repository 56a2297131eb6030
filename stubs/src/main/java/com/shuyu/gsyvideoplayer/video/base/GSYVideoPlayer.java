/*
 * Stand-in for GSYVideoPlayer's player view core (GSYVideoView/GSYVideoControlView/GSYVideoPlayer
 * in the SDK, folded into one class): url set-up, play/pause/resume/seek through the shared
 * GSYVideoManager, the state machine (CURRENT_STATE_*) reported to GSYStateUiListener and
 * VideoAllCallBack, a TextureView render surface, audio focus, and touch gestures (horizontal drag
 * seeks, vertical drag sets volume on the right half and brightness on the left half, double tap
 * pauses/resumes). With cache on, a complete cached copy named by Md5FileNameGenerator in the
 * cache folder is played instead of the url. Controls are built in code by StandardGSYVideoPlayer;
 * a subclass may give its own layout (getLayoutId), whose "surface_container" holds the picture.
 */
package com.shuyu.gsyvideoplayer.video.base;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.danikula.videocache.file.Md5FileNameGenerator;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.listener.GSYStateUiListener;
import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;
import com.shuyu.gsyvideoplayer.model.GSYModel;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.io.File;
import java.util.Locale;
import java.util.Map;

public abstract class GSYVideoPlayer extends FrameLayout implements GSYMediaPlayerListener,
        TextureView.SurfaceTextureListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private static final int PROGRESS_INTERVAL_MS = 300;

    protected Context mContext;
    protected int mCurrentState = -1;
    protected String mUrl;
    protected String mOriginUrl;
    protected String mTitle = "";
    protected boolean mCache;
    protected File mCachePath;
    protected Map<String, String> mMapHeadData;
    protected boolean mLooping;
    protected boolean mHadPlay;
    protected boolean mHadPrepared;
    protected boolean mPauseBeforePrepared;
    protected boolean mIfCurrentIsFullscreen;
    protected boolean mNeedLockFull;
    protected boolean mIsTouchWiget = true;
    protected boolean mIsTouchWigetFull = true;
    protected boolean mChangePosition;
    protected boolean mChangeVolume;
    protected boolean mBrightness;
    protected long mSeekOnStart = -1;
    protected long mCurrentPosition;
    protected int mBackUpPlayingBufferState = -1;
    protected int mThreshold;

    protected ViewGroup mTextureViewContainer;
    protected TextureView mTextureView;
    protected Surface mSurface;

    protected View mStartButton;
    protected ImageView mBackButton;
    protected ImageView mFullscreenButton;
    protected ImageView mLockScreen;
    protected View mLoadingProgressBar;
    protected ViewGroup mTopContainer;
    protected ViewGroup mBottomContainer;
    protected RelativeLayout mThumbImageViewLayout;
    protected ProgressBar mBottomProgressBar;
    protected SeekBar mProgressBar;
    protected TextView mTitleTextView;
    protected TextView mCurrentTimeTextView;
    protected TextView mTotalTimeTextView;

    protected GSYStateUiListener mGSYStateUiListener;
    protected VideoAllCallBack mVideoAllCallBack;
    protected AudioManager mAudioManager;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());

    private GestureDetector mGestureDetector;
    private float mDownX;
    private float mDownY;
    private long mDownPosition;
    private long mSeekTimePosition = -1;
    private int mGestureDownVolume;
    private float mGestureDownBrightness = -1f;

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                setTextAndProgress();
            }
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(final int focusChange) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                                onLossAudio();
                            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                                onLossTransientAudio();
                            }
                        }
                    });
                }
            };

    public GSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag != null && fullFlag;
        init(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /** The layout with the player's own controls; 0 = controls built in code. */
    public int getLayoutId() {
        // Returns 0 here, meaning the controls are built in code; in the library getLayoutId is
        // abstract, and each player supplies an XML layout that holds the controls and the
        // "surface_container".
        return 0;
    }

    protected void init(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mThreshold = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            View.inflate(context, layoutId, this);
            int containerId = getResources().getIdentifier("surface_container", "id", context.getPackageName());
            View container = containerId != 0 ? findViewById(containerId) : null;
            if (container instanceof ViewGroup) {
                mTextureViewContainer = (ViewGroup) container;
            }
        }
        if (mTextureViewContainer == null) {
            mTextureViewContainer = new FrameLayout(context);
            addView(mTextureViewContainer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mTextureView = new RenderTextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        mTextureViewContainer.addView(mTextureView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        if (layoutId == 0) {
            buildControls(context);
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchDoubleUp();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickUiToggle();
                callBack(mIfCurrentIsFullscreen ? "blankFull" : "blank");
                return true;
            }
        });
        mTextureViewContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onSurfaceTouch(event);
            }
        });
        mCurrentState = CURRENT_STATE_NORMAL;
        changeUiToNormal();
    }

    /** Builds the control widgets in code (StandardGSYVideoPlayer). */
    protected abstract void buildControls(Context context);

    protected abstract void changeUiToNormal();

    protected abstract void changeUiToPreparingShow();

    protected abstract void changeUiToPlayingShow();

    protected abstract void changeUiToPauseShow();

    protected abstract void changeUiToPlayingBufferingShow();

    protected abstract void changeUiToCompleteShow();

    protected abstract void changeUiToError();

    /** A tap on the picture: show or hide the controls. */
    protected abstract void onClickUiToggle();

    public abstract void hideAllWidget();

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    // ---------------------------------------------------------------- set-up and play

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        return setUp(url, cacheWithPlay, null, null, title);
    }

    public boolean setUp(String url, boolean cacheWithPlay, File cachePath, String title) {
        return setUp(url, cacheWithPlay, cachePath, null, title);
    }

    public boolean setUpLazy(String url, boolean cacheWithPlay, File cachePath,
            Map<String, String> mapHeadData, String title) {
        // Sets the source up at once here. The library's setUpLazy only stores the url, cache and
        // header arguments and marks the player as lazy, and it does the real set-up when playback
        // starts.
        return setUp(url, cacheWithPlay, cachePath, mapHeadData, title);
    }

    protected boolean setUp(String url, boolean cacheWithPlay, File cachePath,
            Map<String, String> mapHeadData, String title) {
        if (isCurrentMediaListener()) {
            // A new source for the view that is playing: stop the old playback first.
            GSYVideoManager.releaseAllVideos();
        }
        mOriginUrl = url;
        mUrl = url;
        mCache = cacheWithPlay;
        mCachePath = cachePath;
        mMapHeadData = mapHeadData;
        mTitle = title == null ? "" : title;
        mHadPrepared = false;
        mSeekOnStart = -1;
        if (mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
        }
        setStateAndUi(CURRENT_STATE_NORMAL);
        return !TextUtils.isEmpty(url);
    }

    public void startPlayLogic() {
        prepareVideo();
    }

    protected void prepareVideo() {
        if (TextUtils.isEmpty(mUrl)) {
            setStateAndUi(CURRENT_STATE_ERROR);
            return;
        }
        GSYVideoManager manager = GSYVideoManager.instance();
        GSYMediaPlayerListener current = manager.listener();
        if (current != null && current != this) {
            current.onCompletion();
        }
        manager.setListener(this);
        if (mAudioManager != null) {
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        mHadPrepared = false;
        mBackUpPlayingBufferState = -1;
        mCurrentPosition = 0;
        setStateAndUi(CURRENT_STATE_PREPAREING);
        callBack("startPrepared");
        manager.prepare(getContext(), new GSYModel(playSource(), mMapHeadData, mLooping, mCache, mCachePath));
        if (mSurface != null) {
            manager.setSurface(mSurface);
        }
    }

    /** The url, or its complete cached copy when caching is on and the copy exists. */
    private String playSource() {
        if (mCache && mCachePath != null && mUrl.startsWith("http")) {
            File cached = new File(mCachePath, new Md5FileNameGenerator().generate(mUrl));
            if (cached.isFile() && cached.length() > 0) {
                return cached.getAbsolutePath();
            }
        }
        return mUrl;
    }

    protected boolean isCurrentMediaListener() {
        return GSYVideoManager.instance().listener() == this;
    }

    public GSYVideoPlayer getCurrentPlayer() {
        // Always returns this view. In the library, the player returns the full-screen or
        // small-window copy of itself when one is showing.
        return this;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().setLooping(looping);
        }
    }

    public boolean isLooping() {
        return mLooping;
    }

    public void seekTo(long position) {
        if (isCurrentMediaListener() && mHadPrepared) {
            GSYVideoManager.instance().seekTo(position);
        } else {
            mSeekOnStart = position;
        }
    }

    public void setSeekOnStart(long seekOnStart) {
        mSeekOnStart = seekOnStart;
    }

    public long getCurrentPositionWhenPlaying() {
        if (isCurrentMediaListener() && (mCurrentState == CURRENT_STATE_PLAYING
                || mCurrentState == CURRENT_STATE_PAUSE
                || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START)) {
            return GSYVideoManager.instance().getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        return isCurrentMediaListener() ? GSYVideoManager.instance().getDuration() : 0;
    }

    public String getNetSpeedText() {
        return isCurrentMediaListener() ? GSYVideoManager.instance().getNetSpeedText() : "";
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

    public boolean isIfCurrentIsFullscreen() {
        return mIfCurrentIsFullscreen;
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        mIsTouchWigetFull = isTouchWigetFull;
    }

    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public void setGSYStateUiListener(GSYStateUiListener listener) {
        mGSYStateUiListener = listener;
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        mVideoAllCallBack = callBack;
    }

    public View getStartButton() {
        return mStartButton;
    }

    public ImageView getBackButton() {
        return mBackButton;
    }

    public ImageView getFullscreenButton() {
        return mFullscreenButton;
    }

    public TextView getTitleTextView() {
        return mTitleTextView;
    }

    // ---------------------------------------------------------------- state

    protected void setStateAndUi(int state) {
        mCurrentState = state;
        switch (state) {
            case CURRENT_STATE_NORMAL:
                cancelProgressTimer();
                changeUiToNormal();
                break;
            case CURRENT_STATE_PREPAREING:
                changeUiToPreparingShow();
                break;
            case CURRENT_STATE_PLAYING:
                changeUiToPlayingShow();
                startProgressTimer();
                break;
            case CURRENT_STATE_PAUSE:
                cancelProgressTimer();
                changeUiToPauseShow();
                break;
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                changeUiToPlayingBufferingShow();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                cancelProgressTimer();
                changeUiToCompleteShow();
                if (mProgressBar != null) {
                    mProgressBar.setProgress(100);
                }
                if (mBottomProgressBar != null) {
                    mBottomProgressBar.setProgress(100);
                }
                break;
            case CURRENT_STATE_ERROR:
                cancelProgressTimer();
                changeUiToError();
                break;
            default:
                break;
        }
        if (mGSYStateUiListener != null) {
            mGSYStateUiListener.onStateChanged(state);
        }
    }

    /** Start-button click: play, pause or resume according to the state. */
    protected void clickStartIcon() {
        if (mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR
                || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            callBack(mCurrentState == CURRENT_STATE_ERROR ? "startError" : "startIcon");
            startPlayLogic();
        } else if (mCurrentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
            callBack(mIfCurrentIsFullscreen ? "stopFull" : "stop");
        } else if (mCurrentState == CURRENT_STATE_PAUSE) {
            callBack(mIfCurrentIsFullscreen ? "resumeFull" : "resume");
            onVideoResume(false);
        }
    }

    /**
     * Empty here. In the library this updates the start button's look to match the current state.
     */
    protected void updateStartImage() {
    }

    protected void updatePauseCover() {
    }

    // ---------------------------------------------------------------- GSYMediaPlayerListener

    @Override
    public void onPrepared() {
        if (mCurrentState != CURRENT_STATE_PREPAREING) {
            return;
        }
        mHadPrepared = true;
        callBack("prepared");
        GSYVideoManager manager = GSYVideoManager.instance();
        if (mSeekOnStart > 0) {
            manager.seekTo(mSeekOnStart);
            mSeekOnStart = -1;
        }
        manager.start();
        mHadPlay = true;
        setStateAndUi(CURRENT_STATE_PLAYING);
        if (mPauseBeforePrepared) {
            mPauseBeforePrepared = false;
            onVideoPause();
        }
    }

    @Override
    public void onAutoCompletion() {
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        mCurrentPosition = 0;
        callBack("autoComplete");
    }

    @Override
    public void onCompletion() {
        setStateAndUi(CURRENT_STATE_NORMAL);
        mCurrentPosition = 0;
        mHadPrepared = false;
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().setListener(null);
        }
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }
        callBack("complete");
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (mProgressBar != null && percent > 0) {
            mProgressBar.setSecondaryProgress(percent);
        }
        if (mBottomProgressBar != null && percent > 0) {
            mBottomProgressBar.setSecondaryProgress(percent);
        }
    }

    @Override
    public void onSeekComplete() {
    }

    @Override
    public void onError(int what, int extra) {
        if (what == 38 || what == -38) {
            // "Called in wrong state": not a playback failure.
            return;
        }
        setStateAndUi(CURRENT_STATE_ERROR);
        callBack("playError");
    }

    @Override
    public void onInfo(int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mBackUpPlayingBufferState = mCurrentState;
            if (mHadPrepared && mCurrentState != CURRENT_STATE_PREPAREING) {
                setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
            }
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (mBackUpPlayingBufferState != -1) {
                if (mBackUpPlayingBufferState == CURRENT_STATE_PLAYING_BUFFERING_START) {
                    mBackUpPlayingBufferState = CURRENT_STATE_PLAYING;
                }
                if (mHadPrepared && mCurrentState != mBackUpPlayingBufferState) {
                    setStateAndUi(mBackUpPlayingBufferState);
                }
                mBackUpPlayingBufferState = -1;
            }
        }
    }

    @Override
    public void onVideoSizeChanged() {
        mTextureView.requestLayout();
    }

    @Override
    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PREPAREING) {
            mPauseBeforePrepared = true;
            return;
        }
        if (isCurrentMediaListener() && GSYVideoManager.instance().isPlaying()) {
            mCurrentPosition = GSYVideoManager.instance().getCurrentPosition();
            GSYVideoManager.instance().pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    @Override
    public void onVideoResume() {
        onVideoResume(true);
    }

    @Override
    public void onVideoResume(boolean seek) {
        mPauseBeforePrepared = false;
        if (mCurrentState == CURRENT_STATE_PAUSE && isCurrentMediaListener()) {
            GSYVideoManager manager = GSYVideoManager.instance();
            if (seek && mCurrentPosition > 0) {
                manager.seekTo(mCurrentPosition);
            }
            manager.start();
            mCurrentPosition = 0;
            setStateAndUi(CURRENT_STATE_PLAYING);
        }
    }

    /** Audio focus lost for good: pause. */
    protected void onLossAudio() {
        onVideoPause();
    }

    /** Audio focus lost for a while: pause. */
    protected void onLossTransientAudio() {
        onVideoPause();
    }

    // ---------------------------------------------------------------- surface

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        onSurfaceAvailable(mSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        onSurfaceSizeChanged(mSurface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        return onSurfaceDestroyed(mSurface);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        onSurfaceUpdated(mSurface);
    }

    public void onSurfaceAvailable(Surface surface) {
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().setSurface(surface);
        }
    }

    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
    }

    /** A new picture was drawn on the surface. */
    public void onSurfaceUpdated(Surface surface) {
    }

    public boolean onSurfaceDestroyed(Surface surface) {
        if (isCurrentMediaListener()) {
            GSYVideoManager.instance().setSurface(null);
        }
        if (surface != null) {
            surface.release();
        }
        mSurface = null;
        return true;
    }

    // ---------------------------------------------------------------- progress

    protected void startProgressTimer() {
        mHandler.removeCallbacks(mProgressTick);
        mHandler.post(mProgressTick);
    }

    protected void cancelProgressTimer() {
        mHandler.removeCallbacks(mProgressTick);
    }

    protected void setTextAndProgress() {
        long position = getCurrentPositionWhenPlaying();
        long duration = getDuration();
        int progress = duration > 0 ? (int) (position * 100 / duration) : 0;
        if (mProgressBar != null && !mChangePosition) {
            mProgressBar.setProgress(progress);
        }
        if (mBottomProgressBar != null) {
            mBottomProgressBar.setProgress(progress);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(stringForTime(position));
        }
        if (mTotalTimeTextView != null && duration > 0) {
            mTotalTimeTextView.setText(stringForTime(duration));
        }
    }

    /** The seek bar was moved to {@code progress} percent by the user. */
    protected void onSeekBarDragged(int progress) {
        long duration = getDuration();
        if (duration > 0 && mHadPrepared && isCurrentMediaListener()) {
            GSYVideoManager.instance().seekTo(progress * duration / 100);
            callBack(mIfCurrentIsFullscreen ? "seekbarFull" : "seekbar");
        }
    }

    protected static String stringForTime(long timeMs) {
        long totalSeconds = Math.max(timeMs, 0) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    // ---------------------------------------------------------------- touch

    private boolean onSurfaceTouch(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mChangePosition = false;
                mChangeVolume = false;
                mBrightness = false;
                mSeekTimePosition = -1;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = x - mDownX;
                float deltaY = y - mDownY;
                boolean touchAllowed = mIfCurrentIsFullscreen ? mIsTouchWigetFull : mIsTouchWiget;
                if (touchAllowed && !mChangePosition && !mChangeVolume && !mBrightness) {
                    touchSurfaceMoveFullLogic(Math.abs(deltaX), Math.abs(deltaY));
                }
                touchSurfaceMove(deltaX, deltaY);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchSurfaceUp();
                break;
            default:
                break;
        }
        return true;
    }

    /** Decides which gesture a drag is: seek (horizontal), brightness (left) or volume (right). */
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        if (absDeltaX > mThreshold || absDeltaY > mThreshold) {
            if (absDeltaX >= mThreshold) {
                if (mHadPrepared && mCurrentState != CURRENT_STATE_ERROR) {
                    mChangePosition = true;
                    mDownPosition = getCurrentPositionWhenPlaying();
                }
            } else if (mDownX < getWidth() * 0.5f) {
                mBrightness = true;
                mGestureDownBrightness = -1f;
            } else {
                mChangeVolume = true;
                mGestureDownVolume = mAudioManager == null ? 0 : mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    private void touchSurfaceMove(float deltaX, float deltaY) {
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        if (mChangePosition) {
            long duration = getDuration();
            long position = (long) (mDownPosition + deltaX * duration / width);
            mSeekTimePosition = Math.max(0, Math.min(position, duration));
            if (mCurrentTimeTextView != null) {
                mCurrentTimeTextView.setText(stringForTime(mSeekTimePosition));
            }
        } else if (mChangeVolume && mAudioManager != null) {
            int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = mGestureDownVolume + (int) (max * -deltaY * 3 / height);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, max)), 0);
            callBack("seekVolume");
        } else if (mBrightness) {
            Activity activity = findActivity(getContext());
            if (activity != null) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                if (mGestureDownBrightness < 0) {
                    mGestureDownBrightness = lp.screenBrightness < 0 ? 0.5f : lp.screenBrightness;
                }
                lp.screenBrightness = Math.max(0.01f, Math.min(1f, mGestureDownBrightness - deltaY * 3 / height));
                activity.getWindow().setAttributes(lp);
                callBack("seekLight");
            }
        }
    }

    private void touchSurfaceUp() {
        if (mChangePosition && mSeekTimePosition >= 0 && isCurrentMediaListener()) {
            GSYVideoManager.instance().seekTo(mSeekTimePosition);
            callBack("seekPosition");
        }
        mSeekTimePosition = -1;
    }

    /** Double tap on the picture: pause or resume. */
    protected void touchDoubleUp() {
        if (!mHadPlay) {
            return;
        }
        clickStartIcon();
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void callBack(String event) {
        VideoAllCallBack cb = mVideoAllCallBack;
        if (cb == null) {
            return;
        }
        String url = mOriginUrl;
        Object[] objects = {mTitle, this};
        switch (event) {
            case "startPrepared": cb.onStartPrepared(url, objects); break;
            case "prepared": cb.onPrepared(url, objects); break;
            case "autoComplete": cb.onAutoComplete(url, objects); break;
            case "complete": cb.onComplete(url, objects); break;
            case "playError": cb.onPlayError(url, objects); break;
            case "startIcon": cb.onClickStartIcon(url, objects); break;
            case "startError": cb.onClickStartError(url, objects); break;
            case "stop": cb.onClickStop(url, objects); break;
            case "stopFull": cb.onClickStopFullscreen(url, objects); break;
            case "resume": cb.onClickResume(url, objects); break;
            case "resumeFull": cb.onClickResumeFullscreen(url, objects); break;
            case "seekbar": cb.onClickSeekbar(url, objects); break;
            case "seekbarFull": cb.onClickSeekbarFullscreen(url, objects); break;
            case "blank": cb.onClickBlank(url, objects); break;
            case "blankFull": cb.onClickBlankFullscreen(url, objects); break;
            case "seekVolume": cb.onTouchScreenSeekVolume(url, objects); break;
            case "seekPosition": cb.onTouchScreenSeekPosition(url, objects); break;
            case "seekLight": cb.onTouchScreenSeekLight(url, objects); break;
            default: break;
        }
    }

    /** TextureView sized to the video by GSYVideoType's show type. */
    private static class RenderTextureView extends TextureView {
        RenderTextureView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int videoWidth = GSYVideoManager.instance().getCurrentVideoWidth();
            int videoHeight = GSYVideoManager.instance().getCurrentVideoHeight();
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int type = GSYVideoType.getShowType();
            if (type == GSYVideoType.SCREEN_TYPE_16_9) {
                videoWidth = 16;
                videoHeight = 9;
            } else if (type == GSYVideoType.SCREEN_TYPE_4_3) {
                videoWidth = 4;
                videoHeight = 3;
            }
            if (videoWidth <= 0 || videoHeight <= 0 || width == 0 || height == 0
                    || type == GSYVideoType.SCREEN_MATCH_FULL) {
                setMeasuredDimension(width, height);
                return;
            }
            float viewRatio = (float) width / height;
            float videoRatio = (float) videoWidth / videoHeight;
            boolean fill = type == GSYVideoType.SCREEN_TYPE_FULL;
            if ((videoRatio > viewRatio) != fill) {
                setMeasuredDimension(width, (int) (width / videoRatio));
            } else {
                setMeasuredDimension((int) (height * videoRatio), height);
            }
        }
    }
}
