/*
 * Serializable record of per-player counts and a flag, all held in public fields that callers set
 * directly.
 */
package com.rennorel.android.components.exercise;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class DanceCompleteDataModel implements Serializable {

    @Override
    @NonNull
    public String toString() {
        // Prints every field except playerColor, so this text never shows which color the counts
        // belong to.
        return "DanceCompleteDataModel : dancerCount = " + dancerCount + " comboCount = " + comboCount +
                " perfectCount = " + perfectCount + " goodCount = " + goodCount + " missCount = " + missCount + " dancingQueen = " + dancingQueen;
    }
    public String playerColor;
    public int dancerCount;
    public int comboCount;

    public int perfectCount;
    public int goodCount;
    public int missCount;
    public boolean dancingQueen;
}
