/*
 * Keeps at most one MediaPlayer per helper. Each start call stops and releases the current player,
 * builds a new one from a downloaded file or a raw resource, and hands it to play, which wires the
 * callbacks and prepares it asynchronously. Playback begins in the prepared callback. If a
 * listener was given, it then gets progress from a runnable that reposts itself on the main thread
 * every 200 ms, and onCompletion at the end. releasePlayer is the single teardown path for stop,
 * completion and errors: it cancels the progress runnable and clears the listener.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays one sound at a time: a downloaded audio file (named by its cloud file id) or a raw
 * resource. The shared instance plays voice prompts; own instances (new) play e.g. music.
 */
public class MediaPlayerHelper {

    private static final String TAG = "MediaPlayerHelper";
    /**
     * Milliseconds between progress reports; a 10 s sound gets about 50 onProgress calls.
     */
    private static final long PROGRESS_INTERVAL = 200;

    /**
     * volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile MediaPlayerHelper sInstance;

    private MediaPlayer mMediaPlayer;
    private MediaProgressListener mListener;
    /**
     * Volumes outlive players: play applies them to every new player, so a level set while idle
     * still holds for the next sound.
     */
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Local copy so the null check and the calls below use the same player, even if
            // releasePlayer nulls the field meanwhile.
            MediaPlayer mp = mMediaPlayer;
            if (mp == null || mListener == null) {
                return;
            }
            // Calling isPlaying or the position getters on a player in the wrong state throws
            // IllegalStateException; it is swallowed so the loop keeps going.
            try {
                // A paused player keeps the loop alive but sends no reports.
                if (mp.isPlaying()) {
                    mListener.onProgress(mp.getCurrentPosition(), mp.getDuration());
                }
            } catch (IllegalStateException ignored) {
            }
            // Reposts itself; the loop ends only when the player or listener is gone or
            // releasePlayer removes it.
            UIHandler.postDelayed(PROGRESS_INTERVAL, this);
        }
    };

    public static MediaPlayerHelper getInstance() {
        if (sInstance == null) {
            synchronized (MediaPlayerHelper.class) {
                if (sInstance == null) {
                    sInstance = new MediaPlayerHelper();
                }
            }
        }
        return sInstance;
    }

    public MediaPlayerHelper() {
    }

    public void startByFile(Context context, String ossFileId) {
        startByFile(context, ossFileId, null);
    }

    /**
     * Plays the downloaded file of that cloud file id from the download folder.
     */
    public synchronized void startByFile(Context context, String ossFileId, MediaProgressListener listener) {
        // Stops first so a new request always replaces the old sound; a null id or a missing file
        // therefore just silences the helper.
        stop();
        if (ossFileId == null) {
            return;
        }
        // The file is looked up as "<download path>/<ossFileId>".
        String path = FileManager.getDownloadPath(context) + File.separator + ossFileId;
        if (!FileManager.fileIsExists(path)) {
            LogHelper.e(TAG, "startByFile no file " + path);
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
        } catch (Exception e) {
            LogHelper.e(TAG, "startByFile " + e.getMessage());
            // The unused player is released so its resources are freed before returning.
            mp.release();
            return;
        }
        play(mp, listener);
    }

    public synchronized void startByRaw(Context context, int rawId) {
        stop();
        // Resource id 0 never names a resource, so it means no sound; the stop above has still
        // run.
        if (rawId == 0) {
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(rawId);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (Exception e) {
            LogHelper.e(TAG, "startByRaw " + e.getMessage());
            mp.release();
            return;
        }
        // Raw sounds never get a listener, so they report no progress and no completion.
        play(mp, null);
    }

    private void play(final MediaPlayer mp, MediaProgressListener listener) {
        // Fields are set before prepareAsync so the identity checks in the callbacks match this
        // player.
        mMediaPlayer = mp;
        mListener = listener;
        mp.setVolume(mLeftVolume, mRightVolume);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Callbacks from a player that is no longer the current one are ignored.
                if (mMediaPlayer != player) {
                    return;
                }
                player.start();
                if (mListener != null) {
                    // Removing before posting keeps exactly one progress loop running.
                    UIHandler.removeCallbacks(mProgressRunnable);
                    UIHandler.post(mProgressRunnable);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (mMediaPlayer != player) {
                    return;
                }
                // The listener is saved first because releasePlayer clears mListener.
                MediaProgressListener l = mListener;
                releasePlayer();
                if (l != null) {
                    l.onCompletion();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                LogHelper.e(TAG, "onError " + what + " " + extra);
                if (mMediaPlayer == player) {
                    releasePlayer();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion and the listener gets no completion call after an error.
                return true;
            }
        });
        mp.prepareAsync();
    }

    public synchronized void pause() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            LogHelper.e(TAG, "pause " + e.getMessage());
        }
    }

    public synchronized void resume() {
        try {
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            LogHelper.e(TAG, "resume " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (mMediaPlayer != null) {
            try {
                // stop throws on a player that is not yet prepared; this is ignored because
                // release follows in any case.
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        releasePlayer();
    }

    /**
     * Stores the levels for later players and applies them to the current one.
     */
    public synchronized void seVolumeSize(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    private void releasePlayer() {
        UIHandler.removeCallbacks(mProgressRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mListener = null;
    }
}
