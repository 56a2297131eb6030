/*
 * Serializable group of tags: a groupName string paired with a list of DanceMenuTagModel entries.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 选课标签模型
 */
public class BaseDanceMenuTagModel implements Serializable {
    public String groupName;
    public List<DanceMenuTagModel> tags;
}
