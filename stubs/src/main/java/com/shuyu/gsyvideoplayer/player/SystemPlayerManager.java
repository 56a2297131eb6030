/*
 * Stand-in for GSYVideoPlayer's SystemPlayerManager: one playback through android.media.MediaPlayer
 * (under Robolectric, its shadow player, driven by the main looper's clock).
 */
package com.shuyu.gsyvideoplayer.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.Surface;

import com.shuyu.gsyvideoplayer.model.GSYModel;

import java.io.IOException;
import java.util.Map;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The library's IPlayerManager declares the playback calls as well (start, pause, seekTo, release
 * and more); here that interface holds only getMediaPlayer, so these methods are plain public
 * members.
 */
public class SystemPlayerManager implements IPlayerManager {
    private MediaPlayer mMediaPlayer;
    private AndroidMediaPlayer mWrapper;
    private volatile boolean mPrepared;
    private volatile boolean mReleased;
    private long mLastRxBytes = -1;
    private long mLastRxTime;

    @Override
    public IMediaPlayer getMediaPlayer() {
        return mWrapper;
    }

    public MediaPlayer getInternalMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * The library's initVideoPlayer takes a Message carrying the model, an ijkplayer option list
     * and a cache manager; this stub takes the model directly and uses no options or cache
     * manager.
     */
    public void initVideoPlayer(Context context, GSYModel model) throws IOException {
        mMediaPlayer = new MediaPlayer();
        mWrapper = new AndroidMediaPlayer(mMediaPlayer);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        String url = model.getUrl();
        Map<String, String> headers = model.getMapHeadData();
        if (headers != null && !headers.isEmpty() && url.startsWith("http")) {
            mMediaPlayer.setDataSource(context, Uri.parse(url), headers);
        } else {
            mMediaPlayer.setDataSource(url);
        }
        mMediaPlayer.setLooping(model.isLooping());
    }

    public void prepareAsync() {
        mMediaPlayer.prepareAsync();
    }

    public void setPrepared() {
        mPrepared = true;
    }

    public boolean isPrepared() {
        return mPrepared && !mReleased;
    }

    public void setNeedMute(boolean needMute) {
        if (mMediaPlayer != null && !mReleased) {
            float volume = needMute ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void setSurface(Surface surface) {
        if (mMediaPlayer != null && !mReleased) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setLooping(boolean looping) {
        if (mMediaPlayer != null && !mReleased) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void start() {
        if (isPrepared()) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (isPrepared()) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(long position) {
        if (isPrepared()) {
            mMediaPlayer.seekTo((int) position);
        }
    }

    public boolean isPlaying() {
        try {
            return isPrepared() && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public long getCurrentPosition() {
        try {
            return isPrepared() ? mMediaPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public long getDuration() {
        try {
            return isPrepared() ? mMediaPlayer.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getVideoWidth() {
        return isPrepared() ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return isPrepared() ? mMediaPlayer.getVideoHeight() : 0;
    }

    /** Download speed of this app since the last call, e.g. "125 KB/s"; "" when it cannot be measured. */
    public synchronized String getNetSpeedText() {
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long now = SystemClock.elapsedRealtime();
        if (rx < 0) {
            return "";
        }
        long speed = 0;
        if (mLastRxBytes >= 0 && now > mLastRxTime) {
            speed = (rx - mLastRxBytes) * 1000 / (now - mLastRxTime) / 1024;
        }
        mLastRxBytes = rx;
        mLastRxTime = now;
        return Math.max(speed, 0) + " KB/s";
    }

    public void release() {
        if (mReleased || mMediaPlayer == null) {
            return;
        }
        mReleased = true;
        try {
            mMediaPlayer.release();
        } catch (RuntimeException ignored) {
        }
    }
}
