/*
 * Describes one dance menu: its creator, visibility, cover, totals, its CourseModel list, social
 * counters and tags. Both visibility (hidden) and source (danceMenuType) are ints with named
 * constants, and visibility is meant to be read through isPublicDanceMenu.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.course.justdance.solo.model.DanceMenuTagModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class DanceMenuModel extends BaseModel {

    /**
     * The field name is inverted against its values: hidden 0 means hidden and hidden 1 means
     * public.
     */
    public static final int DANCE_MENU_PRIVATE = 0; // 隐藏
    public static final int DANCE_MENU_PUBLIC = 1; // 公开

    public static final int DANCE_MENU_TYPE_OFFICIAL = 1; // 官方推荐
    public static final int DANCE_MENU_TYPE_USER_CREATE = 2; // 用户自建


    public int danceMenuId;
    public int danceMenuType; // 套餐来源 1 官方推荐 2 用户自创
    public int hidden; // 0：隐藏 1：公开
    public String danceMenuName;
    public ImageModel danceMenuImage;
    public int danceNumber;
    public int danceMenuTotalCalorie; // 舞蹈总热量
    public String danceMenuDuration; // 舞蹈总时长 单位分钟
    public List<CourseModel> danceList;

    public int userId;
    public short userLikeStatus; // 0喜欢，1不喜欢
    public LoginModel user;

    public long danceCount; // 观看数
    public int collectCount; // 收藏数
    public int likeCount; // 点赞数
    public int userCollectStatus; // 0关注，；1未关注
    public ImageModel noDanceImage; // 舞包表情封面
    public String noDanceTip;
    public List<DanceMenuTagModel> label;

    public int lockDanceCount;
    /**
     * 是否是自己创建的舞包
     */
    public boolean mySelfBuilt;

    /**
     * 舞包是否公开
     * */
    public boolean isPublicDanceMenu() {
        // Only hidden == 1 counts as public; 0 and any other value return false.
        return hidden == DANCE_MENU_PUBLIC;
    }

}
