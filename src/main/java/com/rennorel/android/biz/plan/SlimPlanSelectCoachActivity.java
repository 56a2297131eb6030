/*
 * Shows a sideways list of coaches to choose from for the customised plan. initData requests the
 * coach list, and showContent attaches an adapter whose select callback stores the tapped coach in
 * curCoachModel. Next passes that coach's id to SlimPlanSelectActivity, while the close icon opens
 * the questionnaire quit dialog instead of leaving directly.
 */
package com.rennorel.android.biz.plan;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.growth.model.CoachPlusSubModel;
import com.rennorel.android.biz.plan.adapter.SlimPlanCoachAdapter;
import com.rennorel.android.biz.plan.model.SlimPlanCoachListModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

public class SlimPlanSelectCoachActivity extends BaseActivity {

    private RecyclerView rvCoach;

    /**
     * Stays null until a coach is tapped, and Next does nothing until then.
     */
    private CoachPlusSubModel curCoachModel;

    @Override
    public int getRootLayout() {
        return R.layout.activity_slim_plan_select_coach;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();

        titleBarView.showTitleBarShadow(false);
        titleBarView.setLeftImage(R.drawable.icon_title_bar_left_close);
        titleBarView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close icon never finishes the screen directly; leaving is left to the
                // controller's dialog.
                QuestionnaireController.getInstance().showSelectCoachQuitDialog(SlimPlanSelectCoachActivity.this);
            }
        });

        TextView tvNext = findViewById(R.id.tv_next);
        rvCoach = findViewById(R.id.rv_coach);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvCoach.setLayoutManager(linearLayoutManager);

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curCoachModel != null) {
                    // The numeric coach id is turned into a string for the intent extra, and
                    // SlimPlanSelectActivity sends it on as the coachId form field.
                    SlimPlanSelectActivity.start(SlimPlanSelectCoachActivity.this, String.valueOf(curCoachModel.coachId));
                }
            }
        });
    }

    @Override
    public void initData() {
        super.initData();

        BizRequest.getInstance().getScheduleCustomizeCoachList(BizCommonFieldMap.buildCommonFieldMap(), new RequestListener<BaseModel<SlimPlanCoachListModel>>() {
            @Override
            public void onResponse(BaseModel<SlimPlanCoachListModel> baseModel) {
                // A null data object is ignored by showContent, and a failed request leaves the
                // list empty, so Next stays inactive.
                showContent(baseModel.data);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    private void showContent(SlimPlanCoachListModel data) {
        if (data == null) {
            return;
        }

        // A new adapter is built for each response, and the listener is attached right after it so
        // a selection can be recorded.
        SlimPlanCoachAdapter coachAdapter = new SlimPlanCoachAdapter(this, data.coachList);
        rvCoach.setAdapter(coachAdapter);
        coachAdapter.setOnSelectListener(new SlimPlanCoachAdapter.OnSelectListener() {
            @Override
            public void onSelected(CoachPlusSubModel coachPlusSubModel) {
                curCoachModel = coachPlusSubModel;
            }
        });
    }
}
