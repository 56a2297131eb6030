/*
 * Response model for a dance detail view: the course itself, billboard entries plus the user's own
 * rank, offline promotion content, a portrait video, and social counters and statuses. canTrain
 * and courseNoReachTip also exist on CourseModel, so the two copies can hold different values.
 */
package com.rennorel.android.biz.course.model;

import com.rennorel.android.biz.coach.model.VideoModel;
import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class DanceDetailModel extends BaseModel {

    public CourseModel danceCourse; //课程信息包括背景音乐
    public List<BillboardItemModel> billboard; //评论跳舞数据，微信头像等
    public ImageModel offlineImage; //线下机构
    public String offlineTip;
    public String offlineToastTip;
    public VideoModel portraitCourseVideo;//竖屏版的视频

    public BillboardItemModel userRank;

    public int collectStatus;
    public int likeStatus;
    public int likeCount;
    public int collectCount;
    public int commentCount;

    public boolean canTrain;
    public String courseNoReachTip;
}
