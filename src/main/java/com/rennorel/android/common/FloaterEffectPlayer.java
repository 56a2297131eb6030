/*
 * Provides one lazily created shared instance through double-checked locking; the volatile field
 * makes the fully built instance visible to every thread.
 */
package com.rennorel.android.common;

/**
 * 浮层点击音的播放通道（单例，与其他音效各自一个通道）：上一个声音没播完时不打断
 */
public class FloaterEffectPlayer extends SoundEffectPlayer {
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
}
