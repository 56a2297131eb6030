/*
 * Serializable wrapper that carries a list of CommentModel entries in its comments field.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程评论数据模型
 */
public class CommentListModel implements Serializable {

    public List<CommentModel> comments;

}
