/*
 * Stand-in for the SenseTime STMobile SDK (com.sensetime.stmobile): one detected body, its 14 key
 * points (SenseTime order) and each point's score (0..1).
 */
package com.sensetime.stmobile.model;

public class STMobileBodyInfo {
    public int id;
    public STPoint[] keyPoints;
    public float[] keyPointsScore;
    public int keyPointsCount;
}
