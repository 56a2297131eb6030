/*
 * A single shared channel for short sound effects. startByRaw leaves a sound that is still playing
 * alone and drops the new request. forceStartByRaw always passes the request to the base player.
 * Both are synchronized on the instance, so the isPlaying check and the start cannot interleave
 * with another caller.
 */
package com.rennorel.android.common;

import android.content.Context;

/**
 * 音效（计时完成等）的播放通道（单例）：startByRaw 在上一个声音没播完时不打断，forceStartByRaw 打断后重新播放
 */
public class SoundEffectPlayer extends BizMediaPlayer {
    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile SoundEffectPlayer instance;

    public static SoundEffectPlayer getInstance() {
        if (instance == null) {
            synchronized (SoundEffectPlayer.class) {
                if (instance == null) {
                    instance = new SoundEffectPlayer();
                }
            }
        }
        return instance;
    }

    @Override
    public synchronized void startByRaw(Context context, int rawId) {
        // A request that arrives while a sound is playing is dropped, not queued.
        if (isPlaying()) {
            return;
        }
        super.startByRaw(context, rawId);
    }

    public synchronized void forceStartByRaw(Context context, int rawId) {
        super.startByRaw(context, rawId);
    }
}
