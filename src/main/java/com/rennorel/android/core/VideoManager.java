/*
 * Plays one video from a Uri onto a TextureView, configured through Builder. startWithTextureView
 * plays at once if the surface already exists, and registers a listener that starts playback when
 * the surface appears and tears it down when the surface is destroyed. play releases any earlier
 * player, wraps the texture in a Surface and prepares asynchronously. Playback starts only if
 * neither stop nor pause came in the meantime, and the mStopped and mPaused flags keep late
 * callbacks from restarting it.
 */
package com.rennorel.android.core;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video on a TextureView through MediaPlayer.
 */
public class VideoManager {

    private static final String TAG = "VideoManager";

    private final Context mContext;
    private TextureView mTextureView;
    private Uri mUri;
    private boolean mLoop;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * Set by stop; it blocks new surfaces and resume until the next startWithTextureView.
     */
    private boolean mStopped;
    /**
     * Set by pause and cleared by resume or a new start; it stops a player that finishes preparing
     * from starting.
     */
    private boolean mPaused;

    private VideoManager(Builder builder) {
        mContext = builder.mContext;
        mTextureView = builder.mTextureView;
        mUri = builder.mUri;
        mLoop = builder.mLoop;
    }

    public static class Builder {
        private final Context mContext;
        private TextureView mTextureView;
        private Uri mUri;
        private boolean mLoop;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTextureView(TextureView textureView) {
            mTextureView = textureView;
            return this;
        }

        public Builder setUri(Uri uri) {
            mUri = uri;
            return this;
        }

        public Builder setLoop(boolean loop) {
            mLoop = loop;
            return this;
        }

        public VideoManager create() {
            return new VideoManager(this);
        }
    }

    /**
     * Starts when the TextureView's surface is there (at once if it already is).
     */
    public void startWithTextureView() {
        if (mTextureView == null || mUri == null) {
            LogHelper.e(TAG, "startWithTextureView textureView or uri null");
            return;
        }
        // Both flags are reset so a manager that was stopped earlier can start again.
        mStopped = false;
        mPaused = false;
        // The available-callback does not fire for a surface that already exists when the listener
        // is set, so playback starts directly here.
        if (mTextureView.isAvailable() && mTextureView.getSurfaceTexture() != null) {
            play(mTextureView.getSurfaceTexture());
        }
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The null check prevents a second player when the direct play above already ran;
                // after a surface is destroyed the player is null, so a new surface restarts
                // playback unless stop was called.
                if (mMediaPlayer == null && !mStopped) {
                    play(surface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                releasePlayer();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    private void play(SurfaceTexture texture) {
        // The previous player and surface are released first, so only one of each exists at a
        // time.
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(mContext, mUri);
        } catch (Exception e) {
            LogHelper.e(TAG, "play " + e.getMessage());
            // mMediaPlayer stays null here because it was already released at the start of play.
            mp.release();
            return;
        }
        mSurface = new Surface(texture);
        mp.setSurface(mSurface);
        mp.setLooping(mLoop);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Comparing with mMediaPlayer ignores a player that was replaced or released
                // before it finished preparing.
                if (!mStopped && !mPaused && player == mMediaPlayer) {
                    player.start();
                }
            }
        });
        // Assigned before prepareAsync so the identity check in onPrepared matches this player.
        mMediaPlayer = mp;
        mp.prepareAsync();
    }

    public void pause() {
        // The flag is set even without a player, so a player still preparing will not start.
        mPaused = true;
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            LogHelper.e(TAG, "pause " + e.getMessage());
        }
    }

    public void resume() {
        mPaused = false;
        try {
            // A stopped manager is never restarted by resume.
            if (mMediaPlayer != null && !mStopped && !mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            LogHelper.e(TAG, "resume " + e.getMessage());
        }
    }

    public void stop() {
        mStopped = true;
        releasePlayer();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            try {
                // stop throws on a player that is not yet prepared; this is ignored because
                // release follows.
                mMediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            // The Surface created in play is released here as well.
            mSurface.release();
            mSurface = null;
        }
    }
}
