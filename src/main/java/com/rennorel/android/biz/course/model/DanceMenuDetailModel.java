/*
 * Serializable holder pairing one dance menu with its comment count.
 */
package com.rennorel.android.biz.course.model;

import java.io.Serializable;

public class DanceMenuDetailModel implements Serializable {
    public DanceMenuModel danceMenu;
    public int commentCount;
}
