/*
 * Shows two scroll rulers for height and weight, seeded from the values LoginController has
 * stored. Each ruler change updates both the selected field and its label. On Next the chosen
 * values are written back to LoginController, and a hosting LoginUserInfoEditActivity receives
 * them and switches to its gender and age step. Under any other host the tap only saves the
 * values.
 */
package com.rennorel.android.biz.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.ScrollRuler;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;

import java.text.NumberFormat;

/**
 * 完善个人信息{身高体重}：绑定手机号来源的第一步，下一步进入性别年龄
 */
public class LoginBodyHeightWeightFragment extends BaseFragment {

    /**
     * These bounds decide only when a stored value is replaced by a default; they are not applied
     * to the rulers here.
     */
    private static final float USER_MIN_HEIGHT = 120.0f;
    private static final float USER_MAX_HEIGHT = 220.0f;
    private static final float USER_MIN_WEIGHT = 30.0f;
    private static final float USER_MAX_WEIGHT = 150.0f;

    private TextView tvHeight;
    private TextView tvWeight;
    private float selectedHeight;
    private float selectedWeight;
    /**
     * java.text.NumberFormat in the default locale drops trailing zeros, so 175f shows as "175"
     * and 62.5f as "62.5". The decimal separator follows the device locale.
     */
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    public static LoginBodyHeightWeightFragment newInstance() {
        return new LoginBodyHeightWeightFragment();
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_login_body_height_weight;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        initTitleBar(view);
        titleBarView.setCenterText("完善个人信息");
        titleBarView.hideBack();

        tvHeight = view.findViewById(R.id.tv_login_body_height);
        tvWeight = view.findViewById(R.id.tv_login_body_weight);
        ScrollRuler srHeight = view.findViewById(R.id.sr_login_body_height);
        ScrollRuler srWeight = view.findViewById(R.id.sr_login_body_weight);

        // Typeface.createFromAsset throws when the font is missing from assets, so this file name
        // must match the packaged asset.
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "DIN_Alternate_Bold.ttf");
        tvHeight.setTypeface(fontFace);
        tvWeight.setTypeface(fontFace);

        // 已有的身高体重，超出范围时按性别取默认值
        int gender = LoginController.getGender();
        // An unset height reads as 0, which is below 120. With gender 1 it becomes 175; with
        // gender 2 or an unset gender it becomes 160.
        selectedHeight = LoginController.getHeight();
        if (selectedHeight < USER_MIN_HEIGHT || selectedHeight > USER_MAX_HEIGHT) {
            selectedHeight = gender == 1 ? 175f : 160f;
        }
        selectedWeight = LoginController.getWeight();
        if (selectedWeight < USER_MIN_WEIGHT || selectedWeight > USER_MAX_WEIGHT) {
            // The weight follows the same rule: 0 or 200 becomes 75 with gender 1 and 50
            // otherwise.
            selectedWeight = gender == 1 ? 75f : 50f;
        }

        // The listeners are attached before setCurValue below, so any callback fired while seeding
        // updates fields and labels. The explicit setText calls cover the case where no callback
        // fires.
        srHeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                selectedHeight = value;
                tvHeight.setText(numberFormat.format(value));
            }
        });
        srWeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                selectedWeight = value;
                tvWeight.setText(numberFormat.format(value));
            }
        });
        srHeight.setCurValue(selectedHeight);
        srWeight.setCurValue(selectedWeight);
        tvHeight.setText(numberFormat.format(selectedHeight));
        tvWeight.setText(numberFormat.format(selectedWeight));

        final TextView tvNext = view.findViewById(R.id.tv_login_body_height_weight_next);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The double-click guard stops a quick second tap from saving twice and opening
                // the next step twice.
                if (DisplayUtils.isFastDoubleClickNew(tvNext.getId())) {
                    return;
                }
                // The values are stored before the host check, so they are kept even when the host
                // cannot move to the next step.
                LoginController.setHeight(selectedHeight);
                LoginController.setWeight(selectedWeight);
                if (getActivity() instanceof LoginUserInfoEditActivity) {
                    LoginUserInfoEditActivity activity = (LoginUserInfoEditActivity) getActivity();
                    activity.setWeightAndHeight(selectedWeight, selectedHeight);
                    activity.showGenderAgeFragment();
                }
            }
        });
    }
}
