/*
 * Per-groove result that the engine fills and posts inside a YSXJDanceScoreEvent; the engine never
 * sets kcal, so it keeps its default of 0 there.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.model;

import java.io.Serializable;

public class WSDanceScoreModel implements Serializable{

    public int comboCount;      //当前连击次数
    public boolean isDancer;    //是否是舞王
    public float score;         //当前单个点的得分
    public int status;          //当前单个点的分数状态（完美、很好、一般）
    public int grooveIndex;     //当前点的索引
    public boolean isDanceQueen;    //是否是无敌清空
    public float totalScore;        //总得分
    public float kcal;              //卡路里

}
