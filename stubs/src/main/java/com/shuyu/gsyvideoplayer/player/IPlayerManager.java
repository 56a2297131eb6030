/* Stand-in for GSYVideoPlayer's IPlayerManager: the shared manager's current player. */
package com.shuyu.gsyvideoplayer.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IPlayerManager {
    IMediaPlayer getMediaPlayer();
}
