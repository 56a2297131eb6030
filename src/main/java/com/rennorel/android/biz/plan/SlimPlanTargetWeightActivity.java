/*
 * Handles the target-weight question in the questionnaire. The page shows progress from the shared
 * QuestionnaireController and hosts a SlimPlanTargetWeightFragment seeded with the user's height
 * and weight. On Next it reads the fragment's value, stores it as feedback for the current
 * question and asks the controller to open the next page. Title bar back moves the controller's
 * question index back one before finishing, and the right close icon opens the quit dialog.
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

public class SlimPlanTargetWeightActivity extends BaseActivity {

    /**
     * Assigned at the end of initView; the Next listener reads it, which works because clicks only
     * arrive after initView has run.
     */
    private SlimPlanTargetWeightFragment slimPlanTargetWeightFragment;

    @Override
    public int getRootLayout() {
        return R.layout.activity_slim_plan_target_weight;
    }

    /**
     * Swallows the system back key so the question index is only changed by the title bar back
     * button.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();

        TextView tvNext = findViewById(R.id.tv_next);

        titleBarView.showTitleBarShadow(false);
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // questRank is shared state in the controller, so it is moved back one to match
                // the page the user returns to.
                QuestionnaireController.getInstance().questRank -= 1;
                finish();
            }
        });
        titleBarView.setRightImage(R.drawable.icon_title_bar_left_close);
        titleBarView.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuestionnaireController.getInstance().showQuitDialog(SlimPlanTargetWeightActivity.this);
            }
        });

        DottedLineProgressView progressHorizontal = findViewById(R.id.v_dotted_line_progress);
        // Width is set to the total question count and value to the current rank, and both must be
        // set before init draws the dots.
        progressHorizontal.setProgressWidth(QuestionnaireController.getInstance().getQuestionCount());
        progressHorizontal.setProgressValue(QuestionnaireController.getInstance().questRank);
        progressHorizontal.init(this);

        // Only the last question gets a special label, which depends on the strategy: 1 leads to
        // the plan screen, the others to coach matching.
        if (QuestionnaireController.getInstance().isLastQuestion()) {
            if (RobustParser.getInstance().getSlimPlanStrategy() == 1) {
                tvNext.setText("给我定制计划");
            } else {
                tvNext.setText("为我匹配专属教练");
            }
        }

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is stored with String.valueOf, so a target of 55 is saved as "55.0".
                float targetWeight = slimPlanTargetWeightFragment.getTargetWeight();

                QuestionnaireFeedbackModel questionnaireFeedbackModel = new QuestionnaireFeedbackModel();
                QuestionnaireModel questionnaireModel = QuestionnaireController.getInstance().getQuestionnaireModel();
                // If the controller has no questionnaire or current question, those ids keep their
                // defaults, but the feedback model is still passed to updateFeedbackModel.
                if (questionnaireModel != null) {
                    questionnaireFeedbackModel.questionnaireId = questionnaireModel.questionnaireId;
                }
                QuestionModel questionModel = QuestionnaireController.getInstance().getCurrentQuestionModel();
                if (questionModel != null) {
                    questionnaireFeedbackModel.questionId = questionModel.questionId;
                    questionnaireFeedbackModel.feedbackContent = String.valueOf(targetWeight);
                }
                // Feedback is saved before the next page opens, so the answer is already in the
                // list when the final step serialises it.
                QuestionnaireController.getInstance().updateFeedbackModel(questionnaireFeedbackModel);
                QuestionnaireController.getInstance().enterNextQuestionPage(SlimPlanTargetWeightActivity.this);
            }
        });

        // The fragment gets the stored height and weight as its starting values and is added into
        // fragment_container.
        slimPlanTargetWeightFragment = SlimPlanTargetWeightFragment.newInstance(LoginController.getHeight(), LoginController.getWeight());
        PageManager.addFragment(slimPlanTargetWeightFragment,getSupportFragmentManager(), R.id.fragment_container);
    }
}
