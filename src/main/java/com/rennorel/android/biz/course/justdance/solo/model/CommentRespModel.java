/*
 * Serializable wrapper that carries a single CommentModel in its comment field.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;

/**
 * 课程评论响应模型
 */
public class CommentRespModel implements Serializable {

    public CommentModel comment;
}
