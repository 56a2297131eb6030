/*
 * Stand-in for GSYVideoPlayer's GSYVideoManager: the one shared playback (like the SDK, a new
 * playback releases the previous one) and the player view that currently owns it. Playback goes
 * through android.media.MediaPlayer (SystemPlayerManager); its callbacks reach the owning view on
 * the main looper. ijkplayer options are kept but have no MediaPlayer equivalent.
 */
package com.shuyu.gsyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;
import com.shuyu.gsyvideoplayer.model.GSYModel;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.player.IPlayerInitSuccessListener;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    /** A source that cannot be opened is reported after this long, as a failed connection would be. */
    private static final long OPEN_FAILURE_DELAY_MS = 1000;

    private static GSYVideoManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile SystemPlayerManager mPlayer;
    private GSYMediaPlayerListener mListener;
    private IPlayerInitSuccessListener mPlayerInitSuccessListener;
    private List<VideoOptionModel> mOptionModelList = new ArrayList<>();
    private boolean mNeedMute;
    private int mTimeOut;
    private boolean mNeedTimeOutOther;
    private Runnable mTimeOutRunnable;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Stops the current playback: its view is told (onCompletion) and the player released. */
    public static void releaseAllVideos() {
        GSYMediaPlayerListener listener = instance().listener();
        if (listener != null) {
            listener.onCompletion();
        }
        instance().releaseMediaPlayer();
    }

    public static void onPause() {
        GSYMediaPlayerListener listener = instance().listener();
        if (listener != null) {
            listener.onVideoPause();
        }
    }

    public static void onResume() {
        GSYMediaPlayerListener listener = instance().listener();
        if (listener != null) {
            listener.onVideoResume();
        }
    }

    public GSYMediaPlayerListener listener() {
        return mListener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        mListener = listener;
    }

    public void setPlayerInitSuccessListener(IPlayerInitSuccessListener listener) {
        mPlayerInitSuccessListener = listener;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        mOptionModelList = optionModelList == null ? new ArrayList<VideoOptionModel>() : optionModelList;
    }

    public List<VideoOptionModel> getOptionModelList() {
        return mOptionModelList;
    }

    /** Prepare timeout in ms (0 = none); a playback not prepared in time is reported as an error. */
    public void setTimeOut(int timeOut, boolean needTimeOutOther) {
        mTimeOut = timeOut;
        // needTimeOutOther is stored but never read, so only prepare is timed here; in
        // GSYVideoPlayer it extends the timeout to buffering as well.
        mNeedTimeOutOther = needTimeOutOther;
    }

    public void setNeedMute(boolean needMute) {
        mNeedMute = needMute;
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.setNeedMute(needMute);
        }
    }

    public boolean isNeedMute() {
        return mNeedMute;
    }

    public IPlayerManager getPlayer() {
        return mPlayer;
    }

    /** Starts a new playback of {@code model}, releasing the previous one. */
    public void prepare(Context context, GSYModel model) {
        // Release, init and prepareAsync all run at once on the caller's thread, whereas
        // GSYVideoManager does this work on its own handler thread.
        releaseMediaPlayer();
        final SystemPlayerManager player = new SystemPlayerManager();
        mPlayer = player;
        try {
            player.initVideoPlayer(context, model);
        } catch (Exception e) {
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == player && mListener != null) {
                        mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                }
            }, OPEN_FAILURE_DELAY_MS);
            return;
        }
        MediaPlayer mediaPlayer = player.getInternalMediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mPlayer != player) {
                    return;
                }
                cancelTimeOut();
                player.setPrepared();
                player.setNeedMute(mNeedMute);
                if (mListener != null) {
                    mListener.onPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mPlayer == player && mListener != null) {
                    mListener.onAutoCompletion();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mPlayer == player) {
                    cancelTimeOut();
                    if (mListener != null) {
                        mListener.onError(what, extra);
                    }
                }
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (mPlayer == player && mListener != null) {
                    mListener.onInfo(what, extra);
                }
                return false;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mPlayer == player && mListener != null) {
                    mListener.onBufferingUpdate(percent);
                }
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                if (mPlayer == player && mListener != null) {
                    mListener.onSeekComplete();
                }
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                if (mPlayer == player && mListener != null) {
                    mListener.onVideoSizeChanged();
                }
            }
        });
        player.setNeedMute(mNeedMute);
        if (mPlayerInitSuccessListener != null) {
            mPlayerInitSuccessListener.onPlayerInitSuccess(player.getMediaPlayer(), model);
        }
        if (mTimeOut > 0) {
            mTimeOutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == player && !player.isPrepared() && mListener != null) {
                        // Reports MediaPlayer.MEDIA_ERROR_TIMED_OUT twice, where GSYVideoPlayer
                        // reports its own BUFFER_TIME_OUT_ERROR code on a timeout.
                        mListener.onError(MediaPlayer.MEDIA_ERROR_TIMED_OUT, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
                    }
                }
            };
            mMainHandler.postDelayed(mTimeOutRunnable, mTimeOut);
        }
        try {
            player.prepareAsync();
        } catch (IllegalStateException e) {
            cancelTimeOut();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mPlayer == player && mListener != null) {
                        mListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        }
    }

    private void cancelTimeOut() {
        if (mTimeOutRunnable != null) {
            mMainHandler.removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = null;
        }
    }

    public void releaseMediaPlayer() {
        cancelTimeOut();
        SystemPlayerManager player = mPlayer;
        mPlayer = null;
        if (player != null) {
            player.release();
        }
    }

    public void setSurface(Surface surface) {
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public void setLooping(boolean looping) {
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public void start() {
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.start();
        }
    }

    public void pause() {
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.pause();
        }
    }

    public void seekTo(long position) {
        SystemPlayerManager player = mPlayer;
        if (player != null) {
            player.seekTo(position);
        }
    }

    public boolean isPlaying() {
        SystemPlayerManager player = mPlayer;
        return player != null && player.isPlaying();
    }

    public boolean isPrepared() {
        SystemPlayerManager player = mPlayer;
        return player != null && player.isPrepared();
    }

    public long getCurrentPosition() {
        SystemPlayerManager player = mPlayer;
        return player == null ? 0 : player.getCurrentPosition();
    }

    public long getDuration() {
        SystemPlayerManager player = mPlayer;
        return player == null ? 0 : player.getDuration();
    }

    public int getCurrentVideoWidth() {
        SystemPlayerManager player = mPlayer;
        return player == null ? 0 : player.getVideoWidth();
    }

    public int getCurrentVideoHeight() {
        SystemPlayerManager player = mPlayer;
        return player == null ? 0 : player.getVideoHeight();
    }

    public String getNetSpeedText() {
        SystemPlayerManager player = mPlayer;
        return player == null ? "" : player.getNetSpeedText();
    }
}
