/*
 * Keeps one lazily created shared BizMediaPlayer for countdown sounds, built with double-checked
 * locking on a volatile field.
 */
package com.rennorel.android.common;

import android.content.Context;

/**
 * 倒计时音的播放通道（单例）：forceStartByRaw 打断正在播放的声音后重新播放
 */
public class SimpleCountDownEffectPlayer extends BizMediaPlayer {
    private static volatile SimpleCountDownEffectPlayer instance;

    public static SimpleCountDownEffectPlayer getInstance() {
        if (instance == null) {
            synchronized (SimpleCountDownEffectPlayer.class) {
                if (instance == null) {
                    instance = new SimpleCountDownEffectPlayer();
                }
            }
        }
        return instance;
    }

    /**
     * Calls the inherited startByRaw, which always stops the current sound first, so a new
     * countdown sound replaces the old one.
     */
    public synchronized void forceStartByRaw(Context context, int rawId) {
        super.startByRaw(context, rawId);
    }
}
