/*
 * Shows the slim plan entry screen: the user's name and avatar, the number of people who
 * customised a plan, and a button that starts the questionnaire. Pressing the button fetches the
 * questionnaire, hands it to the QuestionnaireController singleton and opens the next question
 * page. A separate view starts one-click login and is hidden in onResume when the user has a
 * mobile number or the bind-phone switch is off.
 */
package com.rennorel.android.biz.plan;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.plan.model.QuestionnaireModel;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

public class SlimPlanFragment extends BaseFragment {
    private static final String TAG = SlimPlanFragment.class.getSimpleName();

    /**
     * Shared by the click handler and its request callbacks: shown before the request and
     * dismissed on both success and failure.
     */
    private LoadingHelper loadingHelper = new LoadingHelper();
    private View vHasSchedule;
    private TextView tvCount;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvName = view.findViewById(R.id.tv_name);
        vHasSchedule = view.findViewById(R.id.v_has_schedule);
        final TextView tvCustom = view.findViewById(R.id.tv_custom);
        tvCount = view.findViewById(R.id.tv_count);

        tvCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps, so a burst of taps does not send several
                // questionnaire requests.
                if (DisplayUtils.isFastDoubleClick()) {
                    return;
                }

                loadingHelper.show(getChildFragmentManager(), true);

                // 获取问卷
                BizRequest.getInstance().getScheduleQuestionnaire(BizCommonFieldMap.buildCommonFieldMap(),
                        new RequestListener<BaseModel<QuestionnaireModel>>() {
                            @Override
                            public void onResponse(BaseModel<QuestionnaireModel> questionnaireModelBaseModel) {
                                loadingHelper.dismiss();

                                // Unlike QuestionnaireController.start, this does not call reset,
                                // so questRank and the answers carry on from their current values.
                                // enterNextQuestionPage then opens the question ranked questRank +
                                // 1.
                                QuestionnaireController.getInstance().setQuestionnaireModel(questionnaireModelBaseModel.data);
                                // Uses getActivity(); the response may come after the fragment has
                                // left its activity, in which case no page is opened.
                                if (getActivity() == null) {
                                    return;
                                }
                                QuestionnaireController.getInstance().enterNextQuestionPage(getActivity());
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                loadingHelper.dismiss();
                            }
                        });

            }
        });

        tvName.setText(LoginController.getUserName());

        ImageManager.load(getActivity(), LoginController.getAvatar(), view.findViewById(R.id.iv_avatar), R.drawable.avatar_male);
        vHasSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the prompt starts one-click login using the hosting activity.
                LoginController.oneClickLogin(getActivity());
            }
        });

        // The count is requested each time the view is created, and the result only fills tvCount.
        fetchData();
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_slim_plan;
    }

    private void fetchData() {
        // 获取定制人数
        BizRequest.getInstance().getScheduleCustomizeCount(BizCommonFieldMap.buildCommonFieldMap(),
                new RequestListener<BaseModel<String>>() {
                    @Override
                    public void onResponse(BaseModel<String> stringBaseModel) {
                        // Puts the server string into tvCount unchanged. tvCount is assigned in
                        // onViewCreated before fetchData is called.
                        tvCount.setText(stringBaseModel.data);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        AliLogManager.loge(TAG, "getScheduleCustomizeCount onFailure " + throwable.toString());
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the prompt when the user already has a mobile number or the bind-phone switch is
        // off. Nothing here shows it again, so once hidden it stays hidden for this view.
        if (LoginController.hasMobile() || !RobustParser.getInstance().slimPlanBindPhone()) {
            vHasSchedule.setVisibility(View.GONE);
        }
    }

}
