/*
 * Serializable bundle for a user's personal page: the user, recent and collected dances, collected
 * and self-built dance menus, and whether more collected items remain.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;
import java.util.List;

public class UserPersonalModel implements Serializable {

    //用户个人信息
    public LoginModel user;

    public List<CourseModel> recentDanceList;
    public List<CourseModel> collectedDanceList;
    public List<DanceMenuModel> collectedDanceMenuList;
    public List<DanceMenuModel> selfBuiltDanceMenuList;
    public boolean hasMoreCollected;
}
