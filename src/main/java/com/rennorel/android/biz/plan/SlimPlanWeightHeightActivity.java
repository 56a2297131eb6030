/*
 * Hosts the questionnaire step where the user confirms height and weight in
 * SlimPlanHeightWeightFragment. The shared QuestionnaireController sets the progress bar, the
 * last-question button text and the quit dialog, and receives the answer. The Next click reads
 * both values from the fragment, stores them as "height,weight" feedback for the current question,
 * moves to the next page and saves them to LoginController, which seeds the fragment the next time
 * this page opens. System back is swallowed, so leaving goes through the title bar back button,
 * which also steps the shared rank back.
 */
package com.rennorel.android.biz.plan;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.plan.model.QuestionModel;
import com.rennorel.android.biz.plan.model.QuestionnaireFeedbackModel;
import com.rennorel.android.biz.plan.model.QuestionnaireModel;
import com.rennorel.android.biz.plan.view.DottedLineProgressView;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.PageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * 智能减脂计划-问卷-展示身高体重页面
 */
public class SlimPlanWeightHeightActivity extends BaseActivity {

    /**
     * Assigned at the end of initView; the Next click reads the chosen values from it.
     */
    private SlimPlanHeightWeightFragment slimPlanHeightWeightFragment;

    @Override
    public int getRootLayout() {
        return R.layout.activity_slim_plan_weight_height;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        TextView tvNext = findViewById(R.id.tv_next);
        titleBarView.showTitleBarShadow(false);
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Steps the shared question rank back by one before closing, so the previous
                // page's progress bar counts from the right place.
                QuestionnaireController.getInstance().questRank--;
                finish();
            }
        });
        titleBarView.setRightImage(R.drawable.icon_title_bar_left_close);
        titleBarView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                QuestionnaireController.getInstance().showQuitDialog(SlimPlanWeightHeightActivity.this);
            }
        });
        DottedLineProgressView dottedLineProgressView = findViewById(R.id.v_dotted_line_progress);
        // The bar is sized by the total question count and filled to the current rank before init
        // is called on it.
        dottedLineProgressView.setProgressWidth(QuestionnaireController.getInstance().getQuestionCount());
        dottedLineProgressView.setProgressValue(QuestionnaireController.getInstance().questRank);
        dottedLineProgressView.init(this);
        if (QuestionnaireController.getInstance().isLastQuestion()) {
            // Only on the last question is the button relabelled: strategy 1 asks for a custom
            // plan, any other value asks to be matched with a coach.
            int slimPlanStrategy = RobustParser.getInstance().getSlimPlanStrategy();
            if (slimPlanStrategy == 1) {
                tvNext.setText("给我定制计划");
            } else {
                tvNext.setText("为我匹配专属教练");
            }
        }
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                float selectedHeight = slimPlanHeightWeightFragment.getSelectedHeight();
                float selectedWeight = slimPlanHeightWeightFragment.getSelectedWeight();
                // Float concatenation gives strings such as "170.0,65.5".
                String feedback = selectedHeight + "," + selectedWeight;
                QuestionnaireFeedbackModel questionnaireFeedbackModel = new QuestionnaireFeedbackModel();
                QuestionnaireModel questionnaireModel = QuestionnaireController.getInstance().getQuestionnaireModel();
                // Without a questionnaire model the feedback keeps its default questionnaire id.
                if (questionnaireModel != null) {
                    questionnaireFeedbackModel.questionnaireId = questionnaireModel.questionnaireId;
                }
                QuestionModel questionModel = QuestionnaireController.getInstance().getCurrentQuestionModel();
                // Question id and answer are only filled when the controller knows the current
                // question.
                if (questionModel != null) {
                    questionnaireFeedbackModel.questionId = questionModel.questionId;
                    questionnaireFeedbackModel.feedbackContent = feedback;
                }
                // The answer is stored in the controller before it moves to the next page.
                QuestionnaireController.getInstance().updateFeedbackModel(questionnaireFeedbackModel);
                QuestionnaireController.getInstance().enterNextQuestionPage(SlimPlanWeightHeightActivity.this);
                // The values are saved as the user's profile weight and height, and initView
                // passes them to the fragment on the next visit.
                LoginController.setWeight(selectedWeight);
                LoginController.setHeight(selectedHeight);
            }
        });
        slimPlanHeightWeightFragment = SlimPlanHeightWeightFragment.newInstance(LoginController.getHeight(), LoginController.getWeight());
        PageManager.addFragment(slimPlanHeightWeightFragment, getSupportFragmentManager(), R.id.fragment_container);
    }

    /**
     * Left empty so the hardware back key does nothing on this page.
     */
    @Override
    public void onBackPressed() {
    }
}
