/*
 * Shows one question of the questionnaire held by the shared QuestionnaireController and lets the
 * user pick options. On the complete button it records the picked option ids as a feedback model,
 * then asks the controller to open the next page. The controller's questRank counter is shared
 * state: it hides the back arrow on the first question, fills the dotted progress view, and is
 * decremented when the user goes back. initData loads the current question and calls showContent,
 * which picks a grid or a list by styleType. Both adapters write each option's isChoose flag into
 * the option list that checkIsOptionsChoosed later reads.
 */
package com.rennorel.android.biz.plan;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.plan.model.QuestionModel;
import com.rennorel.android.biz.plan.model.QuestionnaireFeedbackModel;
import com.rennorel.android.biz.plan.model.QuestionnaireModel;
import com.rennorel.android.biz.plan.view.DottedLineProgressView;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.ToastManager;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireChooseTypeActivity extends BaseActivity {
    private static final String TAG = QuestionnaireChooseTypeActivity.class.getSimpleName();
    private TextView tvTitle;
    private TextView tvDesc;
    private TextView tvComplete;
    private RecyclerView rvQuestionOption;

    private QuestionModel mQuestionModel;
    /**
     * Starts as an empty list so it is never null before initData. When the question is valid it
     * is replaced by the question's own optionList, so the adapters' selection flags land on the
     * question model's options.
     */
    private List<QuestionModel.QuestionOptionModel> mQuestionOptionList;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        mQuestionOptionList = new ArrayList<>();
        initTitleBar();
        titleBarView.showTitleBarShadow(false);
        titleBarView.setRightImage(R.drawable.icon_title_bar_left_close);
        // Rank 0 is the first question, so there is no earlier page to go back to.
        if(QuestionnaireController.getInstance().questRank == 0) {
            titleBarView.hideBack();
        }
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the shared rank before closing, because that counter drives the progress
                // view and the back arrow.
                QuestionnaireController.getInstance().questRank--;
                finish();
            }
        });
        titleBarView.setOnRightClickListener(v -> {
            // Rapid repeated taps on the same view id are ignored, so a burst of taps opens the
            // quit dialog only once.
            if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId()))
                return;
            QuestionnaireController.getInstance().showQuitDialog(QuestionnaireChooseTypeActivity.this);
        });

        DottedLineProgressView progressView = (DottedLineProgressView) findViewById(R.id.v_dotted_line_progress);
        // Sized by the total question count and filled up to the shared rank, both passed in
        // before init(this).
        progressView.setProgressWidth(QuestionnaireController.getInstance().getQuestionCount());
        progressView.setProgressValue(QuestionnaireController.getInstance().questRank);
        progressView.init(this);

        tvTitle = (TextView) findViewById(R.id.tv_questionnaire_title);
        tvDesc = (TextView) findViewById(R.id.tv_questionnaire_desc);
        rvQuestionOption = (RecyclerView) findViewById(R.id.rv_questionnaire_options);
        tvComplete = (TextView) findViewById(R.id.tv_user_dance_preference_complete);
        tvComplete.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(tvComplete.getId()))
                return;
            // Taps inside the fast-double-click window are dropped, so a quick double tap cannot
            // submit and advance twice.
            checkIsOptionsChoosed();
        });

        // On the final question the button text names what comes next: strategy 1 promises a
        // custom plan, and any other strategy a matched coach.
        if (QuestionnaireController.getInstance().isLastQuestion()) {
            if(RobustParser.getInstance().getSlimPlanStrategy()==1){
                tvComplete.setText("给我定制计划");
            }else {
                tvComplete.setText("为我匹配专属教练");
            }
        }
    }

    @Override
    public void initData() {
        super.initData();
        mQuestionModel = QuestionnaireController.getInstance().getCurrentQuestionModel();
        if (!ObjectHelper.isIllegal(mQuestionModel)) {
            mQuestionOptionList = mQuestionModel.optionList;
        }
        showContent();
    }

    @Override
    public void showContent() {
        // Without a valid question nothing is bound, and the views keep their layout defaults.
        if (ObjectHelper.isIllegal(mQuestionModel) || mQuestionOptionList == null)
            return;

        tvTitle.setText(mQuestionModel.questionContent);
        // The description is shown only when there is sub-content; otherwise it keeps the
        // visibility from the layout.
        if(!TextUtils.isEmpty(mQuestionModel.questionSubContent)) {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(mQuestionModel.questionSubContent);
        }

        // styleType picks only the layout: 1 gives tags in a three-column grid, 2 a one-column
        // list, and any other value leaves the list without an adapter. Whether picks are
        // exclusive depends on questionType inside the adapters.
        if (mQuestionModel.styleType == 1) {//多选
            MultipleChooseTypeAdapter multipleAdapter = new MultipleChooseTypeAdapter(QuestionnaireChooseTypeActivity.this, mQuestionOptionList);
            multipleAdapter.setItemChangeListener(new ItemChangeListener() {
                @Override
                public void onItemChange(boolean isChoosed) {
                    // This only restyles the button; it stays clickable either way, and
                    // checkIsOptionsChoosed rejects an empty answer.
                    if (isChoosed) {
                        tvComplete.setTextColor(getResources().getColor(R.color.sup_color_white));
                        tvComplete.setBackgroundResource(R.drawable.selector_user_dance_preference_complete);
                    } else {
                        tvComplete.setTextColor(getResources().getColor(R.color.sup_color_gray9));
                        tvComplete.setBackgroundResource(R.drawable.shape_user_dance_preference_complete_unclickable);
                    }
                }
            });
            GridLayoutManager manager = new GridLayoutManager(this, 3);
            rvQuestionOption.setLayoutManager(manager);
            rvQuestionOption.setAdapter(multipleAdapter);
        } else if(mQuestionModel.styleType==2){//单选
            SingleChooseTypeAdapter singleAdapter = new SingleChooseTypeAdapter(QuestionnaireChooseTypeActivity.this, mQuestionOptionList);
            singleAdapter.setItemChangeListener(new ItemChangeListener() {
                @Override
                public void onItemChange(boolean isChoosed) {
                    if (isChoosed) {
                        tvComplete.setTextColor(getResources().getColor(R.color.sup_color_white));
                        tvComplete.setBackgroundResource(R.drawable.selector_user_dance_preference_complete);
                    } else {
                        tvComplete.setTextColor(getResources().getColor(R.color.sup_color_gray9));
                        tvComplete.setBackgroundResource(R.drawable.shape_user_dance_preference_complete_unclickable);
                    }
                }
            });
            rvQuestionOption.setLayoutManager(new LinearLayoutManager(this));
            rvQuestionOption.setAdapter(singleAdapter);
        }
    }

    /**
     * 检查是否有选中的内容
     */
    private void checkIsOptionsChoosed() {
        if (ObjectHelper.isIllegal(mQuestionOptionList))
            return;

        // Chosen ids are joined with commas, so options 3 and 7 give "3,7". The string is used
        // only to test whether anything was picked; chooseList [3, 7] is what gets stored.
        String choose = "";
        List<Integer> chooseList = new ArrayList<>();
        for (QuestionModel.QuestionOptionModel mOptionModel : mQuestionOptionList) {
            if (mOptionModel.isChoose){
                if (TextUtils.isEmpty(choose)) {
                    choose+=mOptionModel.optionId;
                }else {
                    choose+=","+mOptionModel.optionId;
                }
                chooseList.add(mOptionModel.optionId);
            }
        }
        // With no option chosen, the user gets a toast and stays on this question.
        if (TextUtils.isEmpty(choose)) {
            ToastManager.show(this, "请至少选择一个");
            return;
        }

        if(!ObjectHelper.isIllegal(chooseList)) {
            QuestionnaireFeedbackModel questionnaireFeedbackModel = new QuestionnaireFeedbackModel();
            questionnaireFeedbackModel.feedbackChoice = chooseList;
            QuestionnaireModel questionnaireModel = QuestionnaireController.getInstance().getQuestionnaireModel();
            // Each id is copied only when its source model exists; otherwise that field keeps its
            // default in the feedback model.
            if(questionnaireModel != null) questionnaireFeedbackModel.questionnaireId = questionnaireModel.questionnaireId;
            if(mQuestionModel != null) questionnaireFeedbackModel.questionId = mQuestionModel.questionId;
            QuestionnaireController.getInstance().updateFeedbackModel(questionnaireFeedbackModel);
        }

        // Runs after the feedback update, so this answer reaches the controller before the next
        // page is opened.
        QuestionnaireController.getInstance().enterNextQuestionPage(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is consumed and ignored. The user can leave only through the
        // title-bar back arrow, which also lowers questRank, or through the close button's quit
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_choose_type_questionnaire;
    }

    private class MultipleChooseTypeAdapter extends BaseRVAdapter<QuestionModel.QuestionOptionModel> {

        public MultipleChooseTypeAdapter(Context context, List<QuestionModel.QuestionOptionModel> dataList) {
            super(context, dataList);
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            QuestionModel.QuestionOptionModel item = mDataList.get(position);
            TextView textView = (TextView) holder.getView(R.id.tv_user_dance_preference);
            setTagStatus(textView, item);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // questionType 0 makes picks exclusive: the tapped item is always selected and
                    // the loop below clears every other row. Any other type toggles the tapped
                    // item and leaves the rest alone. With options A, B and C and B chosen,
                    // tapping A under type 0 leaves only A chosen; under another type A and B are
                    // chosen.
                    if(mQuestionModel.questionType == 0) {
                        item.isChoose = true;
                    } else {
                        item.isChoose = !item.isChoose;
                    }
                    // One pass both clears the other rows in exclusive mode and finds whether any
                    // option is still chosen, which the listener uses to restyle the complete
                    // button.
                    boolean isChoosed = false;
                    for (int i = 0; i < mDataList.size(); i++) {
                        QuestionModel.QuestionOptionModel optionModel = mDataList.get(i);
                        if(mQuestionModel.questionType == 0 && position != i) optionModel.isChoose = false;
                        if(optionModel.isChoose) isChoosed = true;
                    }
                    // Rebinds every row, since an exclusive tap can change rows other than the one
                    // tapped.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemChange(isChoosed);
                    }
                }
            });
        }

        private ItemChangeListener listener;

        public void setItemChangeListener(ItemChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_user_dance_preference_item;
        }

        private void setTagStatus(TextView tView, QuestionModel.QuestionOptionModel optionModel) {
            tView.setText(optionModel.optionContent);
            // Chosen options get white text on the chosen tag shape; the others get black text on
            // the normal tag.
            if (optionModel.isChoose) {
                tView.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
                tView.setBackgroundResource(R.drawable.shape_user_dance_preference_tag_choosed);
            } else {
                tView.setTextColor(mContext.getResources().getColor(R.color.black));
                tView.setBackgroundResource(R.drawable.shape_user_dance_preference_tag_normal);
            }
        }
    }

    private class SingleChooseTypeAdapter extends BaseRVAdapter<QuestionModel.QuestionOptionModel> {

        public SingleChooseTypeAdapter(Context context, List<QuestionModel.QuestionOptionModel> dataList) {
            super(context, dataList);
        }

        @Override
        public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
            QuestionModel.QuestionOptionModel item = mDataList.get(position);
            TextView textView = (TextView) holder.getView(R.id.tv_user_dance_level);
            setTagStatus(textView, item);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same selection rules as the multiple-choice adapter: exclusive when
                    // questionType is 0, toggling otherwise. Only the row layout and shapes
                    // differ.
                    if(mQuestionModel.questionType == 0) {
                        item.isChoose = true;
                    } else {
                        item.isChoose = !item.isChoose;
                    }
                    boolean isChoosed = false;
                    for (int i = 0; i < mDataList.size(); i++) {
                        QuestionModel.QuestionOptionModel optionModel = mDataList.get(i);
                        if(mQuestionModel.questionType == 0 && position != i) optionModel.isChoose = false;
                        if(optionModel.isChoose) isChoosed = true;
                    }
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemChange(isChoosed);
                    }
                }
            });
        }

        @Override
        public int getItemLayout() {
            return R.layout.layout_user_dance_level_item;
        }

        private ItemChangeListener listener;

        public void setItemChangeListener(ItemChangeListener listener) {
            this.listener = listener;
        }

        private void setTagStatus(TextView tView, QuestionModel.QuestionOptionModel optionModel) {
            tView.setText(optionModel.optionContent);
            if (optionModel.isChoose) {
                tView.setTextColor(mContext.getResources().getColor(R.color.sup_color_white));
                tView.setBackgroundResource(R.drawable.shape_user_dance_level_choosed);
            } else {
                tView.setTextColor(mContext.getResources().getColor(R.color.black));
                tView.setBackgroundResource(R.drawable.shape_user_dance_level_normal);
            }
        }
    }

    /**
     * Called after every tap with whether any option is still chosen, so the host can restyle its
     * complete button.
     */
    public interface ItemChangeListener {
        void onItemChange(boolean isChoosed);
    }
}
