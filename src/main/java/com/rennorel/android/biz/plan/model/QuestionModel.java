/*
 * Describes one questionnaire question and its options as the server sends them, plus the feedback
 * fields that the correction plan endpoint returns. Each option carries its rank, its text or
 * image, a type code, whether it is chosen and whether it is the free-text other option. styleType
 * is a boxed Short, so it can be null.
 */
package com.rennorel.android.biz.plan.model;

import com.rennorel.android.biz.course.model.ImageModel;

import com.rennorel.android.core.http.BaseModel;

import java.util.List;

public class QuestionModel extends BaseModel {
    public boolean questionGroup;
    public int questionId;
    public int questionType;//问题类型
    public int questionRank;//问题编号

    public Short styleType;//问卷语录样式类型 1：语录样式
    public String questionContent;
    public String questionSubContent;

    public boolean questionOptional;//是否可跳过
    public List<QuestionOptionModel> optionList;

    //矫正方案接口输出
    public String feedbackChoice;//反馈选项
    public String feedbackOther;
    public String feedbackContent;//反馈内容

    public static class QuestionOptionModel {
        public int optionId;
        public int questionOptionRank;
        public String optionContent;
        public ImageModel optionImage;
        public int optionType;//0：默认选项 1：非常同意 2：比较同意 3：不确定 4：不同意 5：非常不同意 6：很满意 7：很满意 8：一般般 9：略不满意 10：很不满意
        public boolean isChoose;

        public boolean optionOther;//是否是其他选项
        public int optionImageId;
    }
}
