/*
 * Serializable VIP information: the user, the unlocked dance count, the privilege records
 * UserVipRecordAdapter renders, and a content image.
 */
package com.rennorel.android.biz.me.model;

import com.rennorel.android.biz.course.model.ImageModel;
import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;
import java.util.List;

public class VipInfoModel implements Serializable {
    public LoginModel user;
    public int unLockDanceCount;
    public List<PrivilegeRecordModel> privilegeRecordList;
    public ImageModel contentImage;
}
