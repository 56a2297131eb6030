/*
 * Holds the state of one pass through the plan questionnaire in a single shared instance: the
 * fetched QuestionnaireModel, questRank, the collected answers and a coach flag. start fetches the
 * questionnaire, resets the run and opens the first page. Each later step calls
 * enterNextQuestionPage, which looks up the question ranked questRank + 1, opens the activity for
 * its styleType (or the generation page when none is left) and only then moves questRank forward.
 * Answers are merged by questionId through updateFeedbackModel. The quit dialogs and go2HomePage
 * end a run by resetting the per-run state and returning to MainActivity.
 */
package com.rennorel.android.biz.plan;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.model.QuestionModel;
import com.rennorel.android.biz.plan.model.QuestionnaireFeedbackModel;
import com.rennorel.android.biz.plan.model.QuestionnaireModel;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 问卷相关控制器
 */
public class QuestionnaireController {
    private static final String TAG = QuestionnaireController.class.getSimpleName();
    /**
     * Set through double-checked locking in getInstance; volatile makes a thread that reads a
     * non-null instance also see a fully constructed object.
     */
    public static volatile QuestionnaireController instance;

    /**
     * Rank of the question whose page was opened last. -1 means none has been opened yet, so the
     * first lookup targets rank 0.
     */
    public int questRank = -1;

    private QuestionnaireModel questionnaireModel;
    /**
     * Holds at most one answer per questionId, as updateFeedbackModel keeps it. reset swaps in a
     * new list instead of clearing this one.
     */
    private List<QuestionnaireFeedbackModel> questionnaireFeedbackModelList = new ArrayList<>();
    /**
     * Starts true and goes back to true on every reset.
     */
    private boolean hasCoach = true;

    /**
     * 单例
     */
    public static QuestionnaireController getInstance() {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (QuestionnaireController.class) {
                if (instance == null) {
                    instance = new QuestionnaireController();
                }
            }
        }

        return instance;
    }

    /**
     * 获取当前问题
     */
    public QuestionModel getCurrentQuestionModel() {
        // Returns the question whose questionRank equals questRank. It returns null when there is
        // no model, no list or no match, and skips entries that isIllegal flags. Before any page
        // opens, questRank is -1, so this matches only a question ranked -1.
        if (ObjectHelper.isIllegal(questionnaireModel)) {
            return null;
        }

        if (ObjectHelper.isIllegal(questionnaireModel.questionList)) {
            return null;
        }

        for (QuestionModel questionModel : questionnaireModel.questionList) {
            if (ObjectHelper.isIllegal(questionModel)) {
                continue;
            }
            if (questionModel.questionRank == questRank) {
                return questionModel;
            }
        }

        return null;
    }

    /**
     * 获取下个问题
     */
    public QuestionModel getNextQuestionModel() {
        // Same scan as getCurrentQuestionModel, but for rank questRank + 1. Ranks are matched by
        // value, so list order does not matter, and a gap in the ranks makes this return null as
        // if the questionnaire had ended.
        if (ObjectHelper.isIllegal(questionnaireModel)) {
            return null;
        }

        if (ObjectHelper.isIllegal(questionnaireModel.questionList)) {
            return null;
        }

        for (QuestionModel questionModel : questionnaireModel.questionList) {
            if (ObjectHelper.isIllegal(questionModel)) {
                continue;
            }
            if (questionModel.questionRank == questRank + 1) {
                return questionModel;
            }
        }

        return null;
    }

    /**
     * 进入下一个问题的页面
     */
    public void enterNextQuestionPage(Context context) {
        // When no next question is found, the questionnaire counts as finished and the generation
        // page opens instead.
        QuestionModel questionModel = getNextQuestionModel();
        if (ObjectHelper.isIllegal(questionModel)) {
            SlimPlanGenerationActivity.start(context, SlimPlanGenerationActivity.class);
        } else {
            // styleType 1 and 2 share the choose-type page, 3 opens the weight/height page and 4
            // opens the target weight page.
            if (questionModel.styleType == 1
                    || questionModel.styleType == 2) {
                QuestionnaireChooseTypeActivity.start(context, QuestionnaireChooseTypeActivity.class);

            } else if (questionModel.styleType == 3) {
                SlimPlanWeightHeightActivity.start(context, SlimPlanWeightHeightActivity.class);

            } else if (questionModel.styleType == 4) {
                SlimPlanTargetWeightActivity.start(context, SlimPlanTargetWeightActivity.class);

            } else {
                // 未知题型，不前进
                return;
            }
        }

        // Reached only after a page was opened, including the generation page; the unknown-type
        // branch returns first, so questRank stays where it was. Example: questRank is -1 and the
        // rank-0 question has styleType 3, so the weight/height page opens and questRank becomes
        // 0.
        questRank++;
    }

    /**
     * 开始问卷
     */
    public void start(Context context) {
        // 获取问卷
        BizRequest.getInstance().getScheduleQuestionnaire(BizCommonFieldMap.buildCommonFieldMap(),
                new RequestListener<BaseModel<QuestionnaireModel>>() {
                    @Override
                    public void onResponse(BaseModel<QuestionnaireModel> questionnaireModelBaseModel) {
                        // reset runs before the new model is stored, so questRank is -1 and the
                        // page that opens is the one for rank 0.
                        QuestionnaireController.getInstance().reset();

                        QuestionnaireController.getInstance().setQuestionnaireModel(questionnaireModelBaseModel.data);
                        QuestionnaireController.getInstance().enterNextQuestionPage(context);
                    }

                    // Failure is ignored: no page opens and the controller state stays unchanged.
                    @Override
                    public void onFailure(Throwable throwable) {

                    }
                });

    }

    public void setQuestionnaireModel(QuestionnaireModel questionnaireModel) {
        this.questionnaireModel = questionnaireModel;
    }

    public QuestionnaireModel getQuestionnaireModel() {
        return questionnaireModel;
    }

    /**
     * Restores only the per-run fields and keeps questionnaireModel. A list obtained earlier from
     * getQuestionnaireFeedbackModelList keeps the old answers, because a new list replaces it.
     */
    public void reset() {
        questRank = -1;
        questionnaireFeedbackModelList = new ArrayList<>();
        hasCoach = true;
    }

    public void go2HomePage(Context context) {
        QuestionnaireController.getInstance().reset();

        MainActivity.start(context, MainActivity.class);
    }

    /**
     * 获取问题数量
     */
    public int getQuestionCount() {
        // Counts every list entry, including entries the lookups skip as illegal. Returns 0 when
        // the model or the list is missing.
        if (ObjectHelper.isIllegal(questionnaireModel)) {
            return 0;
        }

        if (ObjectHelper.isIllegal(questionnaireModel.questionList)) {
            return 0;
        }

        return questionnaireModel.questionList.size();
    }

    /**
     * slim plan 是否打开问卷，返回false，表示关闭
     */
    public boolean isOpen() {
        // Any strategy value from RobustParser other than 3 counts as open.
        return RobustParser.getInstance().getSlimPlanStrategy() != 3;
    }

    /**
     * 更新答案列表
     */
    public void updateFeedbackModel(QuestionnaireFeedbackModel questionnaireFeedbackModel) {
        if (questionnaireFeedbackModel == null) {
            return;
        }

        // An answer whose questionId already exists replaces that entry in place and keeps its
        // position; a new questionId is appended. Example: with [q1, q2], an update for q1 gives
        // [q1', q2], and then an update for q3 gives [q1', q2, q3].
        boolean isExist = false;
        for (int i = 0; i < questionnaireFeedbackModelList.size(); i++) {
            if (questionnaireFeedbackModelList.get(i).questionId == questionnaireFeedbackModel.questionId) {
                questionnaireFeedbackModelList.set(i, questionnaireFeedbackModel);
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            questionnaireFeedbackModelList.add(questionnaireFeedbackModel);
        }
    }

    /**
     * 答案列表
     */
    public List<QuestionnaireFeedbackModel> getQuestionnaireFeedbackModelList() {
        // Returns the list the controller itself holds, so changes made by callers affect it until
        // the next reset.
        return questionnaireFeedbackModelList;
    }

    public void setHasCoach(boolean hasCoach) {
        this.hasCoach = hasCoach;
    }

    public boolean isHasCoach() {
        return hasCoach;
    }

    /**
     * 展示退出弹窗
     */
    public void showQuitDialog(AppCompatActivity appCompatActivity) {
        // The negative (leave) button records the end event with isFinished false and the current
        // questRank as extraInfo, then goes home. The positive (continue) handler does nothing
        // here.
        AlertManager.show(appCompatActivity.getSupportFragmentManager(),
                "量身定制的减肥计划马上就要生成了，真的要放弃吗？",
                "狠心离开", "继续定制",
                false, new AlertManager.AlertListener() {
                    @Override
                    public void onNegative() {
                        // Errors while building or sending the tracking event are logged and
                        // swallowed, so going home still happens.
                        try {
                            JSONObject object = new JSONObject();
                            object.put("isFinished", false);
                            object.put("extraInfo", questRank);
                            GIOManager.track("client_customizeplan_questionnaire_end", object);
                        } catch (Exception e) {
                            AliLogManager.loge(TAG, "gio " + e.toString());
                        }
                        QuestionnaireController.getInstance().go2HomePage(appCompatActivity);
                    }

                    @Override
                    public void onPositive() {

                    }
                });
    }


    public void showSelectPlanQuitDialog(AppCompatActivity appCompatActivity) {
        // Same pattern as showQuitDialog but without tracking: only the negative button acts, by
        // resetting and going home.
        AlertManager.show(appCompatActivity.getSupportFragmentManager(),
                "定制计划已经生成，目标即将达成。真的要现在放弃吗？",
                "忍痛放弃", "继续支付",
                false, new AlertManager.AlertListener() {
                    @Override
                    public void onNegative() {
                        QuestionnaireController.getInstance().go2HomePage(appCompatActivity);
                    }

                    @Override
                    public void onPositive() {

                    }
                });
    }

    public void showSelectCoachQuitDialog(AppCompatActivity appCompatActivity) {
        AlertManager.show(appCompatActivity.getSupportFragmentManager(),
                "专属教练能让你加速达成目标，真的要放弃吗？",
                "狠心离开", "选择教练",
                false, new AlertManager.AlertListener() {
                    @Override
                    public void onNegative() {
                        QuestionnaireController.getInstance().go2HomePage(appCompatActivity);
                    }

                    @Override
                    public void onPositive() {

                    }
                });
    }

    /**
     * True when the list size equals questRank + 1. Example: with 5 questions and questRank 4,
     * this returns true. It compares the raw size, so entries skipped as illegal still count.
     */
    public boolean isLastQuestion() {
        if (questionnaireModel == null) {
            return false;
        }

        if (questionnaireModel.questionList == null) {
            return false;
        }

        return questionnaireModel.questionList.size() == questRank + 1;
    }
}
