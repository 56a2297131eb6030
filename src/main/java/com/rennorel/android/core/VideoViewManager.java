/*
 * Drives a VideoView in two ways. The static start helpers play a file from the download folder by
 * cloud file id, optionally looping and muted, with no callbacks. An instance plays a Uri, sets
 * its sound from voicePhonePlay, and reports progress through a main-thread runnable every 100 ms
 * until stop or completion. mStopped makes stop final for resume, progress and completion reports.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a video in a VideoView: a downloaded file by cloud file id (static helpers) or a Uri
 * with progress callbacks (instance).
 */
public class VideoViewManager {

    private static final String TAG = "VideoViewManager";
    /**
     * Milliseconds between progress polls, which is about ten reports per second.
     */
    private static final long PROGRESS_INTERVAL = 100;

    private VideoView mVideoView;
    private MediaProgressListener mListener;
    private boolean mStopped;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // Once stopped, the loop ends itself by not reposting.
            if (mVideoView == null || mStopped) {
                return;
            }
            if (mVideoView.isPlaying() && mListener != null) {
                mListener.onProgress(mVideoView.getCurrentPosition(), mVideoView.getDuration());
            }
            // Polling continues while paused, just without reports.
            UIHandler.postDelayed(PROGRESS_INTERVAL, this);
        }
    };

    public static void start(Context context, VideoView videoView, String ossFileId, final boolean loop) {
        startFile(context, videoView, ossFileId, loop, false);
    }

    public static void startWithMute(Context context, VideoView videoView, String ossFileId) {
        startFile(context, videoView, ossFileId, true, true);
    }

    private static void startFile(Context context, VideoView videoView, String ossFileId, final boolean loop, final boolean mute) {
        if (videoView == null || ossFileId == null) {
            return;
        }
        String path = FileManager.getDownloadPath(context) + File.separator + ossFileId;
        if (!FileManager.fileIsExists(path)) {
            LogHelper.e(TAG, "start no file " + path);
            return;
        }
        // Looping and volume can only be set on the MediaPlayer, which the VideoView hands over
        // once prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(loop);
                if (mute) {
                    mp.setVolume(0f, 0f);
                }
            }
        });
        videoView.setVideoPath(path);
        // The VideoView keeps the start request and begins playing when preparation finishes.
        videoView.start();
    }

    /**
     * Plays the video; its sound is on only when voicePhonePlay (the phone plays the sound),
     * otherwise muted. Progress is reported about every 100ms, and onCompletion at the end.
     */
    public void startWithMute(Context context, VideoView videoView, Uri uri, MediaProgressListener listener,
                              final boolean voicePhonePlay) {
        if (videoView == null || uri == null) {
            LogHelper.e(TAG, "startWithMute videoView or uri null");
            return;
        }
        mVideoView = videoView;
        mListener = listener;
        mStopped = false;
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                float volume = voicePhonePlay ? 1f : 0f;
                mp.setVolume(volume, volume);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The loop ends at completion, so no progress report follows onCompletion.
                UIHandler.removeCallbacks(mProgressRunnable);
                if (mListener != null && !mStopped) {
                    // A final report with current equal to total (for example, 30000 of 30000) so
                    // a progress bar ends full even if the last poll came earlier.
                    mListener.onProgress(mVideoView.getDuration(), mVideoView.getDuration());
                    mListener.onCompletion();
                }
            }
        });
        videoView.setVideoURI(uri);
        videoView.start();
        // Removing before posting keeps repeated starts on one instance from running two loops.
        UIHandler.removeCallbacks(mProgressRunnable);
        UIHandler.post(mProgressRunnable);
    }

    public void pause() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    public void resume() {
        // After stop, resume never restarts playback.
        if (mVideoView != null && !mStopped && !mVideoView.isPlaying()) {
            mVideoView.start();
        }
    }

    public void stop() {
        mStopped = true;
        UIHandler.removeCallbacks(mProgressRunnable);
        if (mVideoView != null) {
            // stopPlayback releases the player, so a new start call is needed to play again.
            mVideoView.stopPlayback();
        }
    }
}
