/*
 * Stand-in for Tencent VAP's AnimView (alpha-video effect player). No rendering engine: a plain
 * view that checks the effect asset exists and remembers which effect is playing
 * (getPlayingAsset), so callers and tests can see what was shown.
 */
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class AnimView extends View {
    private static final String TAG = "AnimView";

    private String mPlayingAsset;

    public AnimView(Context context) {
        super(context);
    }

    public AnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the asset only to prove it exists and closes it unread, whereas VAP decodes it into
     * frames.
     */
    public void startPlay(AssetManager assetManager, String assetsPath) {
        try (InputStream in = assetManager.open(assetsPath)) {
            mPlayingAsset = assetsPath;
            setContentDescription(assetsPath);
        } catch (IOException e) {
            mPlayingAsset = null;
            Log.e(TAG, "startPlay: no asset " + assetsPath);
        }
    }

    public void stopPlay() {
        mPlayingAsset = null;
    }

    public boolean isRunning() {
        return mPlayingAsset != null && isAttachedToWindow();
    }

    public String getPlayingAsset() {
        return mPlayingAsset;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPlay();
    }
}
