package com.rennorel.android.common;

import android.content.Context;

/**
 * 规则提示音的播放通道（单例）：上一个声音没播完时不打断
 */
public class RuleEffectPlayer extends BizMediaPlayer {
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

    @Override
    public synchronized void startByRaw(Context context, int rawId) {
        if (isPlaying()) {
            return;
        }
        super.startByRaw(context, rawId);
    }
}
