/*
 * Serializable search response made of a requestId string plus four separate lists. The lists
 * split the results by kind: dance-menu results, dance results, dance-menu recommendations and
 * dance recommendations.
 */
package com.rennorel.android.biz.course.justdance.solo.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程搜索数据模型
 */
public class YSJDSearchResultListModel implements Serializable {

    public String requestId;
    public List<YSJDSearchDanceMenuResultModel> danceMenuResultList;
    public List<YSJDSearchDanceResultModel> danceResultList;
    public List<YSJDDanceMenuRecommendModel> danceMenuRecommendList;
    public List<YSJDDanceRecommendModel> danceRecommendList;

}
