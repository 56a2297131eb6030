/*
 * Last page of the questionnaire, opened by QuestionnaireController.enterNextQuestionPage when no
 * next question exists. It hosts MakePlanAnimationFragment in fragment_container and records the
 * questionnaire end event with isFinished true. This is the counterpart of the isFinished false
 * event sent when the user quits partway through.
 */
package com.rennorel.android.biz.plan;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.PageManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;

import org.json.JSONObject;

public class SlimPlanGenerationActivity extends BaseActivity {
    private static final String TAG = SlimPlanGenerationActivity.class.getSimpleName();

    @Override
    public int getRootLayout() {
        return R.layout.activity_slim_plan_generation;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        PageManager.addFragment(new MakePlanAnimationFragment(), getSupportFragmentManager(),R.id.fragment_container);
    }

    @Override
    public void initData() {
        super.initData();

        // Tracking failures are only logged, so the page still loads.
        try {
            JSONObject object = new JSONObject();
            object.put("isFinished", true);
            GIOManager.track("client_customizeplan_questionnaire_end", object);
        } catch (Exception e) {
            AliLogManager.loge(TAG, "gio " + e.toString());
        }
    }
}
