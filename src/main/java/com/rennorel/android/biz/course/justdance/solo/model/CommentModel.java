/*
 * Serializable comment record that can nest into a tree. Each comment may carry its author as a
 * LoginModel, a list of CommentModel replies in childCommentList and an object reference in
 * parentComment. The mutable isPostingLikeStatus flag starts false and sits beside the likeCount
 * and userLike fields.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import com.rennorel.android.biz.login.model.LoginModel;

import java.io.Serializable;
import java.util.List;

/**
 * 课程评论数据模型
 */
public class CommentModel implements Serializable {

    public int replyCount; // 回复数量
    public int commentId;
    public int userId;
    public int danceMenuId;
    public int commentType;
    /**
     * parentCommentId and rootCommentId are plain ids, while parentComment below holds the parent
     * as an object.
     */
    public int parentCommentId;
    public int rootCommentId;
    public String commentContent; // 评论内容
    public String createTime;
    public String createTimeStr;
    public int likeCount; // 点赞数量
    public int courseId;
    public boolean userLike; // 是否赞
    /**
     * 用户模型
     */
    public LoginModel user;
    /**
     * 回复回来的列表
     */
    public List<CommentModel> childCommentList;

    /**
     * 父评论
     */
    public CommentModel parentComment;

    /**
     * 是否正在处理点赞|取消点赞操作
     */
    public boolean isPostingLikeStatus = false;

}
