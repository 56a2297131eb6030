/*
 * Serializable tag entry with a numeric labelId, a labelName and a mutable isChoosed flag.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;

public class DanceMenuTagModel implements Serializable {
    public int labelId;
    public String labelName;
    public boolean isChoosed;
}
