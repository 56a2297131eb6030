/*
 * A serializable user record holding account identity, profile data, notification flags, privilege
 * fields and online battle rank data. It orders users by battle course score, highest first.
 */
package com.rennorel.android.biz.login.model;

import android.text.TextUtils;

import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNBattleDataModel;
import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.common.CommonFactory;

import java.io.Serializable;
import java.util.List;

public class LoginModel implements Serializable, Comparable<LoginModel> {

    public String phoneNum;

    public String token;

    public int userId;

    public String rennorelId;

    public String uuid;

    //0:男 1:女
    public int gender;

    public int age;
    //身高

    public float height;
    //体重

    public float weight;

    //用户状态：0是默认状态 1是停止状态
    public int userState;

    //是否是房主
    public boolean roomOwner;

    //成员是否在房间
    public int userRoomStatus = -1;

    public int messageCount;

    /**
     * 用户昵称
     */
    public String userName;

    public String userPlaintextName;

    /**
     * Returns the plaintext name if one is present; otherwise it base64-decodes userName through
     * CommonFactory.
     */
    public String getUserName() {

        if (!TextUtils.isEmpty(userPlaintextName)) {
            return userPlaintextName;
        }

        final String result = CommonFactory.base64Decode(userName);
        return result;
    }


    public int imageId;

    public List<String> message;

    //头像
    public String avatarUrl;

    public String email;

    /**
     * vip状态
     */
    public CoachPlusSubModel vipCoach;

    //个人发送消息后，如果有新消息，就满足
    public boolean scheduling;

    //只提供发有规划的页面
    public boolean hasSchedule;

    //个人信息后，只要有新消息，就满足
    public boolean likePush;

    //只新增消息，不清除
    public boolean messagePush;

    // 个人信息后，清零
    public boolean novice;

    //个人信息后，清零
    public boolean noviceCourseComplete;

    //个人信息后，清零
    public boolean commentPush;

    //是否第一次登陆
    public boolean firstTimeLogin;

    public boolean official;

    public String userColor;

    public long latestOrderId;

    /**
     * 舞力联萌拉力 段位信息
     */
    public YSLNBattleDataModel danceOnlineBattleData;

    public boolean dancePrivilege;

    public String dancePrivilegeTrackingName;
    /**
     * 舞力座驾
     */
    public long dancePrivilegeDueTime;

    /**
     * Sorts in descending order of courseScore; for example, this at 80 and the other at 95 gives
     * a difference of 15 > 0, so the result is 1 and this user sorts after. If either side has no
     * battle data, the two count as equal.
     */
    @Override
    public int compareTo(LoginModel model) {
        if (danceOnlineBattleData == null ||
                model.danceOnlineBattleData == null) {
            return 0;
        }

        // Only the sign of the float difference is used, so the result is always -1, 0 or 1.
        float diff = model.danceOnlineBattleData.courseScore - danceOnlineBattleData.courseScore;
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        } else {
            return 0;
        }
    }
}
