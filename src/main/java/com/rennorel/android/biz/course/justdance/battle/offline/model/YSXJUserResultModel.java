/*
 * Serializable per-player result: final score, rank, stars, a color string, the hasWLQK flag and
 * the player's login info.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.model;

import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;

public class YSXJUserResultModel implements Serializable{

    public float totalScore;
    public int rank;
    public int star;
    public String playerColor;
    public boolean hasWLQK;
    public LoginModel userInfo;

}
