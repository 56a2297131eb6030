/*
 * Fills the dance report's user summary header. setData caches the logged-in user's avatar and
 * name plus texts derived from the report model, and initView copies those cached values into the
 * views. setData must therefore run before initView, because later calls do not update views that
 * already exist.
 */
package com.rennorel.android.biz.course.component.justdance;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.ImageManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

public class JustDanceReportPageInfoFragment extends BaseFragment implements IJustDanceReportPageInfoComponennt {

    private String avatarUrl;
    private String name;
    private String caloriesConsumed;
    private String courseCompleteTime;
    private String danceTotalText;

    private ImageView ivNewRecord;
    private TextView tvDanceTotalText;

    private boolean isShowNewRecord = false;
    private boolean isHideDanceTotalText = false;

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        ImageView ivAvatar = view.findViewById(R.id.iv_user_avatar);
        ivNewRecord = view.findViewById(R.id.iv_new_record);

        tvDanceTotalText = view.findViewById(R.id.tv_dance_total_text);
        TextView tvCompleteTime = view.findViewById(R.id.tv_user_time);
        TextView tvCaloriesConsumed = view.findViewById(R.id.tv_user_kcal);
        TextView tvUserName = view.findViewById(R.id.tv_user_name);

        // The font is loaded from assets on every initView and applied to the two numeric fields
        // only.
        Typeface typeface = Typeface.createFromAsset(BizApplication.getInstance().getAssets(), "DIN_Alternate_Bold.ttf");
        tvCaloriesConsumed.setTypeface(typeface);
        tvCompleteTime.setTypeface(typeface);

        tvUserName.setText(name);
        tvCaloriesConsumed.setText(caloriesConsumed);
        tvCompleteTime.setText(courseCompleteTime);
        tvDanceTotalText.setText(danceTotalText);

        if (isHideDanceTotalText) {
            tvDanceTotalText.setVisibility(View.GONE);
            // Reports the visibility change to the GrowingIO agent alongside the normal call.
            VdsAgent.onSetViewVisibility(tvDanceTotalText, View.GONE);
        }

        // The record badge is only ever made visible here; otherwise the layout's own visibility
        // stands.
        if (isShowNewRecord) {
            ivNewRecord.setVisibility(View.VISIBLE);
        }

        ImageManager.loadPlaceHolder(getContext(), avatarUrl, ivAvatar, R.drawable.avatar_male);

    }

    @Override
    public int getRootLayout() {
        return R.layout.layout_dance_report_info_conclusion;
    }

    @Override
    public void setData(DanceReportModel danceReportModel) {
        // The user fields are set even when the model is null.
        avatarUrl = LoginController.getAvatar();
        name = LoginController.getUserName();

        // With no model or course report, the texts stay null and both flags keep their earlier
        // values.
        if (danceReportModel != null && danceReportModel.courseReport != null) {
            // Calories are rounded up, so 12.1 becomes "13".
            caloriesConsumed = String.valueOf((int) Math.ceil(danceReportModel.courseReport.caloriesConsumed));
            courseCompleteTime = DateHelper.transformTimeForMinutesUnit((long) danceReportModel.courseReport.courseCompleteTime);

            // Fills the resource string with today's total exercise time and today's calories,
            // also rounded up.
            danceTotalText = String.format(BizApplication.getInstance().getResources().
                            getString(R.string.ysjd_report_info_total_text),
                    DateHelper.transformTimeForMinutesUnit((long) danceReportModel.todayTotalExerciseTime),
                    (int) Math.ceil(danceReportModel.todayTotalCaloriesConsumed));

            isHideDanceTotalText = danceReportModel.isHideDanceTotalText;

            isShowNewRecord = danceReportModel.courseReport.recordBreaking;
        }
    }
}
