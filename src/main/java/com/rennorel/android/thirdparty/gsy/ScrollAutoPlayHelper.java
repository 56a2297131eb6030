/*
 * Debounces autoplay in scrolling lists. playVideo finds the player inside an item view and, if it
 * is idle or in error, schedules it to start 400 ms later on a Handler. Only one start is pending
 * at a time. A request for a different player cancels the pending one, while a repeat request for
 * the same player keeps the original delay running. The runnable clears the pending reference
 * before starting playback.
 */
package com.rennorel.android.thirdparty.gsy;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.rennorel.android.R;
import com.shuyu.gsyvideoplayer.video.base.GSYBaseVideoPlayer;

/**
 * ScrollAutoPlayHelper<p>
 * <p/>
 * 说明: 滚动自动播放
 */

public class ScrollAutoPlayHelper {

    /**
     * Bound to the looper of the thread that creates the helper, so the delayed start runs on that
     * thread.
     */
    private Handler playHandler = new Handler();

    private PlayRunnable runnable;

    /**
     * 检查是否需要开始播放
     *
     * @param view 待检查View
     */
    public void playVideo(View view) {
        if (view == null) {
            return;
        }

        //获取播放器
        GSYBaseVideoPlayer player = ((GSYBaseVideoPlayer) view.findViewById(R.id.preference_dance_video_player));

        //只有初始或错误状态才开始播放
        boolean canPlay = player != null && (player.getCurrentPlayer().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_NORMAL ||
                player.getCurrentPlayer().getCurrentState() == GSYBaseVideoPlayer.CURRENT_STATE_ERROR);

        //当前view需要播放
        if (player != null && canPlay) {
            // A new request cancels the pending one; asking again for the same player keeps the
            // pending one.
            if (runnable != null) {
                //停止上次等待播放的Runnable
                GSYBaseVideoPlayer gsyBaseVideoPlayer = runnable.gsyBaseVideoPlayer;
                // Returning here keeps the original delay for that player instead of restarting
                // it.
                if (gsyBaseVideoPlayer == player) {
                    return;
                }
                playHandler.removeCallbacks(runnable);
                runnable = null;
            }
            //延迟一定时间开始播放
            runnable = new PlayRunnable(player);
            playHandler.postDelayed(runnable, 400);
        }
    }

    /**
     * 开始播放
     */
    private void startPlayLogic(GSYBaseVideoPlayer player, Context context) {
        player.startPlayLogic();
    }

    //延迟播放逻辑
    private class PlayRunnable implements Runnable {
        GSYBaseVideoPlayer gsyBaseVideoPlayer;

        public PlayRunnable(GSYBaseVideoPlayer player) {
            this.gsyBaseVideoPlayer = player;
        }

        @Override
        public void run() {
            // Cleared only if it is still the pending runnable, so a newer request is not
            // forgotten.
            if (runnable == this) {
                runnable = null;
            }
            if (gsyBaseVideoPlayer != null) {
                startPlayLogic(gsyBaseVideoPlayer, gsyBaseVideoPlayer.getContext());
            }
        }
    }
}
