package com.rennorel.android.common;

import android.content.Context;

/**
 * 浮层点击音的播放通道（单例）：上一个声音没播完时不打断
 */
public class FloaterEffectPlayer extends BizMediaPlayer {
    private static volatile FloaterEffectPlayer instance;

    public static FloaterEffectPlayer getInstance() {
        if (instance == null) {
            synchronized (FloaterEffectPlayer.class) {
                if (instance == null) {
                    instance = new FloaterEffectPlayer();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void startByRaw(Context context, int rawId) {
        if (isPlaying()) {
            return;
        }
        super.startByRaw(context, rawId);
    }
}
