package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.login.model.LoginModel;
import com.rennorel.android.core.http.BaseModel;

public class UserMessageModel extends BaseModel {

    public String createTime;
    public String createTimeStr;
    public int userMessageId; // 消息id
    /**
     * Other values are not handled by name; contentType below further splits the like messages.
     */
    public int messageType; //消息类型 1：点赞 2：评论
    public String messageTitle; // 消息标题
    public String messageDetail; //消息详情
    public LoginModel opreateUser; //消息对应的用户
    public CommentModel replyComment; //点赞内容
    public CommentModel myComment; //我的评论
    /**
     * Can be set without any comment when only the dance menu itself was liked.
     */
    public DanceMenuModel danceMenu; //舞包信息，存在只点赞舞包的情况
    public int messageStatus; //消息状态 1：未读 2：已读
    public boolean othersReply; //旁观者回复
    public int contentType; //点赞内容类型 1：评论点赞 2：舞包点赞


}
