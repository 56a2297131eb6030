/*
 * Keeps a single shared instance, created on first use under a class lock and published through a
 * volatile field.
 */
package com.rennorel.android.common;

/**
 * 规则提示音的播放通道（单例，与其他音效各自一个通道）：上一个声音没播完时不打断
 */
public class RuleEffectPlayer extends SoundEffectPlayer {
    private static volatile RuleEffectPlayer instance;

    public static RuleEffectPlayer getInstance() {
        if (instance == null) {
            synchronized (RuleEffectPlayer.class) {
                if (instance == null) {
                    instance = new RuleEffectPlayer();
                }
            }
        }
        return instance;
    }
}
