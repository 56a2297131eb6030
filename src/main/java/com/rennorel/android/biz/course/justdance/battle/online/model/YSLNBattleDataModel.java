/*
 * Serializable battle record holding a timestamp, a course score and a dancingQueen flag.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import java.io.Serializable;

public class YSLNBattleDataModel implements Serializable {

    public float ts;
    public float courseScore;
    public boolean dancingQueen;
}
