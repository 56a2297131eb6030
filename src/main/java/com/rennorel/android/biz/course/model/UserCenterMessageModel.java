/*
 * Response model for the user's message center: a list of messages, unread counts by kind, the
 * last message id and a response timestamp.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class UserCenterMessageModel extends BaseModel {


    public List<UserMessageModel> userMessageList; //消息列表
    public int unReadLikeCount;//未读点赞数量
    public int unReadCommentCount;//未读评论数量
    public int unReadSystemMessageCount; //未读系统消息
    public int lastUserMessageId; //最后一次消息id
    public long responseTs;


}
