/*
 * Carries one question's answer in a questionnaire: the chosen options as integers, whether the
 * other option was used, and its text.
 */
package com.rennorel.android.biz.plan.model;

import java.util.List;

public class QuestionnaireFeedbackModel {
    public int questionnaireId;
    public int questionId;
    public List<Integer> feedbackChoice;//反馈选项
    public boolean feedbackOther;
    public String feedbackContent;//反馈内容
}
