/*
 * Holds a questionnaire as the server sends it: its title, subtitle, creation time, background
 * images and privacy text, and its list of questions. Each question is a QuestionModel with its
 * own options.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.ImageModel;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class QuestionnaireModel extends BaseModel {
    public String ts;//token失效
    public String questionnaireTitle;
    public String questionnaireTime;//问卷信息创建时间
    public ImageModel questionnaireBackgroundImage;//问卷背景图
    public int questionnaireBackgroundImageId;
    public int questionnaireFinishedBackgroundImageId;//问卷回答完成后背景图

    public String questionnaireSubtitle;
    public String questionnairePrivacyAgreement;//用户个人数据收集说明
    public int questionnaireId;
    public List<QuestionModel> questionList;
    public int modifyAccountId;//最后修改者Id

}
