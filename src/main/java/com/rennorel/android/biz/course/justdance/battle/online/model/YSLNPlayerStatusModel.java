/*
 * Pairs a list of users with a requestTS timestamp.
 */
package com.rennorel.android.biz.course.justdance.battle.online.model;

import com.rennorel.android.biz.login.model.LoginModel;

import java.util.List;

public class YSLNPlayerStatusModel {

    public List<LoginModel> userList;
    public long requestTS;
}
