/*
 * The serializable reply holding dance-style preference tags and dance-experience levels, each
 * entry with a client-side selected flag.
 */
package com.rennorel.android.biz.login.model;

import java.io.Serializable;
import java.util.List;

/**
 * 用户舞种偏好信息模型
 *
 */
public class UserDancePreferenceInfoModel implements Serializable {

    /**
     * 标签类型列表
     */
    public List<UserDancePreferenceModel> dancePreferenceList;

    /**
     * 舞龄列表
     */
    public List<UserDanceLevelModel> danceLevelList;

    /**
     * A single preference tag: the key sent back to the server, the label to show, and its
     * selection state.
     */
    public static class UserDancePreferenceModel implements Serializable {
        public int preferenceTag; // 偏好标签key
        public String preferenceTagContent; // 偏好标签内容
        public boolean isChoosed; // 是否选中状态，非后台字段，前端自用
    }

    /**
     * A single experience level, set up the same way as a preference tag.
     */
    public static class UserDanceLevelModel implements Serializable {
        public int levelType; // 资历key
        public String levelContent; // 资历内容
        public boolean isChoosed; // 是否选中状态，非后台字段，前端自用
    }
}
