/*
 * Plays a single video from a URL handed in through an Intent extra, under a transparent title
 * bar. start stores the URL under "data", initView finds the player, and initData reads the extra,
 * configures the shared GSYVideoManager and begins playback. The lifecycle overrides then pause
 * and resume the player with the activity, and release all playback on destroy.
 */
package com.rennorel.android.biz.coach;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.ObjectHelper;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.GSYModel;
import com.shuyu.gsyvideoplayer.player.IPlayerInitSuccessListener;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoDetailActivity extends BaseActivity {
    private StandardGSYVideoPlayer videoPlayer;

    @Override
    public int getRootLayout() {
        return R.layout.activity_video_detail;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initTitleBar();
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();

        videoPlayer = findViewById(R.id.detail_player);
    }

    @Override
    public void initData() {
        super.initData();

        // A missing or rejected URL ends setup here, leaving the player unconfigured and nothing
        // playing.
        String url = getIntent().getStringExtra("data");

        if (ObjectHelper.isIllegal(url)) {
            return;
        }

        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        // The listener is set on the process-wide manager instance, so it stays in place until
        // replaced. It turns muting off each time a player finishes initializing.
        GSYVideoManager.instance().setPlayerInitSuccessListener(new IPlayerInitSuccessListener() {
            @Override
            public void onPlayerInitSuccess(IMediaPlayer imp, GSYModel model) {
                GSYVideoManager.instance().setNeedMute(false);
            }
        });
        videoPlayer.setUp(url, true, "");

        // With these two hidden, the title bar's left button is the only back control on screen,
        // and the player's own controls offer no way into fullscreen.
        videoPlayer.getBackButton().setVisibility(View.GONE);
        videoPlayer.getFullscreenButton().setVisibility(View.GONE);

        videoPlayer.setIfCurrentIsFullscreen(false);
        videoPlayer.setIsTouchWiget(true);
        videoPlayer.startPlayLogic();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer != null) {
            videoPlayer.onVideoPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayer != null) {
            videoPlayer.onVideoResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GSYVideoManager.releaseAllVideos();
    }

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("data", url);
        context.startActivity(intent);
    }
}
