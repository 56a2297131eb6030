/*
 * Plays one raw sound resource at a time through a single MediaPlayer held in mMediaPlayer. Every
 * start first stops and releases the current player, then creates a new one; completion or an
 * error releases that player and clears the field if it is still the current one. All methods
 * synchronize on the instance, so stop, start and the completion callbacks never interleave.
 */
package com.rennorel.android.common;

import android.content.Context;
import android.media.MediaPlayer;

import com.rennorel.android.core.LogHelper;

/**
 * 播放 res/raw 里的短音频；同一个播放器同一时间只播一个声音，新的声音会替换正在播放的。
 */
public class BizMediaPlayer {
    private static final String TAG = "BizMediaPlayer";

    private MediaPlayer mMediaPlayer;

    public synchronized void startByRaw(Context context, int rawId) {
        // stop runs before the null check, so a call with a null context still silences the
        // current sound.
        stop();
        if (context == null) {
            return;
        }
        try {
            // Using the application context keeps the player from holding on to an Activity.
            MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawId);
            // MediaPlayer.create returns null when it cannot set up a player for the resource;
            // that case is logged and nothing plays.
            if (player == null) {
                LogHelper.e(TAG, "startByRaw create failed rawId " + rawId);
                return;
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // release compares the player with the field, so a callback clears the field
                    // only when it belongs to the current player.
                    release(mp);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogHelper.e(TAG, "play error what " + what + " extra " + extra);
                    release(mp);
                    return true;
                }
            });
            // The player is stored before start, so if start throws, the catch block's stop()
            // still releases it.
            mMediaPlayer = player;
            player.start();
        } catch (Exception e) {
            LogHelper.e(TAG, "startByRaw " + e.getMessage());
            stop();
        }
    }

    public synchronized void stop() {
        if (mMediaPlayer != null) {
            // The field is cleared before stopping, so a failing stop() still leaves the object
            // reset, and release() runs in every case.
            MediaPlayer player = mMediaPlayer;
            mMediaPlayer = null;
            try {
                player.stop();
            } catch (Exception e) {
                LogHelper.e(TAG, "stop " + e.getMessage());
            }
            player.release();
        }
    }

    /**
     * 是否有声音正在播放
     */
    protected synchronized boolean isPlaying() {
        try {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized void release(MediaPlayer mp) {
        // Only the current player clears the field; any other player is just released.
        if (mp == mMediaPlayer) {
            mMediaPlayer = null;
        }
        mp.release();
    }
}
