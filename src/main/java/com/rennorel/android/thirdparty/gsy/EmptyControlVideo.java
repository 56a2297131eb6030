/*
 * A GSY player with its own layout and a cover image over the video surface. The cover is found in
 * init and loaded from a URL by setVideoCover. It is hidden once the surface receives a frame
 * update and shown again when the surface is destroyed. Like the business player, it ignores
 * double-tap and neutralizes fullscreen drags by clearing the seek, volume and brightness flags
 * after the base logic runs.
 */
package com.rennorel.android.thirdparty.gsy;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.widget.ImageView;

import com.rennorel.android.R;
import com.rennorel.android.core.ImageManager;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class EmptyControlVideo extends StandardGSYVideoPlayer {

    private ImageView rivCover;

    public EmptyControlVideo(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public EmptyControlVideo(Context context) {
        super(context);
    }

    public EmptyControlVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Looked up after super.init so the layout's views exist; may be null, which each later
        // use checks.
        rivCover = (ImageView) findViewById(R.id.iv_video_player_cover);
    }

    @Override
    public int getLayoutId() {
        return R.layout.empty_control_video;
    }

    @Override
    protected void touchDoubleUp() {
    }

    @Override
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY);
        mChangePosition = false;
        mChangeVolume = false;
        mBrightness = false;
    }

    @Override
    public void onSurfaceUpdated(Surface surface) {
        super.onSurfaceUpdated(surface);
        // Hides the cover only while it is visible, so repeated surface updates make no redundant
        // calls.
        if (rivCover != null && rivCover.getVisibility() == VISIBLE) {
            rivCover.setVisibility(INVISIBLE);
        }
    }

    @Override
    public boolean onSurfaceDestroyed(Surface surface) {
        // The cover is restored before the base class handles the destroyed surface.
        if (rivCover != null && rivCover.getVisibility() != VISIBLE) {
            rivCover.setVisibility(VISIBLE);
        }
        return super.onSurfaceDestroyed(surface);
    }

    /**
     * 封面
     */
    public void setVideoCover(String url) {
        // Null or empty URLs leave the current cover untouched; otherwise the image is loaded with
        // a placeholder drawable.
        if (rivCover != null && !TextUtils.isEmpty(url)) {
            ImageManager.loadPlaceHolder(mContext, url, rivCover, R.drawable.ysjd_empty_menu_cover);
        }
    }
}
