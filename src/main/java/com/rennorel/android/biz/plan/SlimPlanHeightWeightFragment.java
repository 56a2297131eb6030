/*
 * Lets the user pick height and weight on two ScrollRuler controls and exposes the chosen values
 * through getSelectedHeight and getSelectedWeight. newInstance passes the starting values in the
 * arguments. initData reads them and replaces any height outside 120 to 220 or weight outside 30
 * to 150 with a gender-based default. initView pushes the current values into the rulers and
 * labels, then keeps selectedHeight and selectedWeight in step with ruler changes.
 */
package com.rennorel.android.biz.plan;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.ScrollRuler;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.thirdparty.growingio.GIOManager;

import java.text.NumberFormat;

/**
 * 瘦身计划身高体重
 */
public class SlimPlanHeightWeightFragment extends BaseFragment {
    private TextView tvHeight;
    private TextView tvWeight;
    private ScrollRuler srHeight;
    private ScrollRuler srWeight;

    /**
     * The bounds are inclusive; setRightData replaces values outside them.
     */
    private static final float USER_MIN_HEIGHT = 120.0f;
    private static final float USER_MAX_HEIGHT = 220.0f;
    private static final float USER_MIN_WEIGHT = 30.0f;
    private static final float USER_MAX_WEIGHT = 150.0f;
    private static final String USER_HEIGHT = "user_height";
    private static final String USER_WEIGHT = "user_weight";


    /**
     * Hold the current picks: first filled from the arguments in initData, then updated by the
     * ruler callbacks.
     */
    private float selectedHeight;
    private float selectedWeight;
    private NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * The values travel in the arguments Bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static SlimPlanHeightWeightFragment newInstance(float height, float weight) {
        SlimPlanHeightWeightFragment heightWeightFragment = new SlimPlanHeightWeightFragment();

        Bundle bundle = new Bundle();
        bundle.putFloat(USER_HEIGHT, height);
        bundle.putFloat(USER_WEIGHT, weight);
        heightWeightFragment.setArguments(bundle);

        return heightWeightFragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GIOManager.track("client_physicaltest_refinedata_currentdata_sw");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView(@NonNull View contentView, @Nullable Bundle savedInstanceState) {
        super.initView(contentView, savedInstanceState);

        tvHeight = contentView.findViewById(R.id.tv_ystc_body_data_height);
        tvWeight = contentView.findViewById(R.id.tv_ystc_body_data_weight);
        srHeight = contentView.findViewById(R.id.sr_ystc_body_data_height);
        srWeight = contentView.findViewById(R.id.sr_ystc_body_data_weight);

        // Both labels share one Typeface loaded from the asset font.
        Typeface fontFace = Typeface.createFromAsset(getContext().getAssets(), "DIN_Alternate_Bold.ttf");
        tvHeight.setTypeface(fontFace);
        tvWeight.setTypeface(fontFace);

        srHeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Skips unchanged values, so repeated callbacks for the same position do not
                // rewrite the label.
                if (selectedHeight != value) {
                    selectedHeight = value;
                    String height = getFormatNumber(value);
                    tvHeight.setText(height);
                }
            }
        });

        srWeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                if (selectedWeight != value) {
                    selectedWeight = value;
                    String weight = getFormatNumber(value);
                    tvWeight.setText(weight);
                }
            }
        });

        // Shows whatever selectedHeight and selectedWeight hold when initView runs; the
        // range-checked values come from initData.
        srHeight.setCurValue(selectedHeight);
        srWeight.setCurValue(selectedWeight);

        String height = getFormatNumber(selectedHeight);
        String weight = getFormatNumber(selectedWeight);
        tvHeight.setText(height);
        tvWeight.setText(weight);
    }

    @Override
    public void initData() {
        super.initData();

        // Bundle.getFloat returns 0 for a missing key, which is below both minimums, so
        // setRightData then picks the defaults.
        selectedHeight = getArguments().getFloat(USER_HEIGHT);
        selectedWeight = getArguments().getFloat(USER_WEIGHT);

        setRightData();
    }

    private void setRightData() {
        int gender = LoginController.getGender();

        // Example: a height of 0 is below 120, so a user with gender 1 gets 175 and anyone else
        // gets 160. Exactly 120 or 220 is kept.
        if (selectedHeight < USER_MIN_HEIGHT || selectedHeight > USER_MAX_HEIGHT) {
            if (gender == 1) {
                selectedHeight = 175f;
            } else {
                selectedHeight = 160f;
            }
        }

        // Example: a weight of 200 is above 150, so a user with gender 1 gets 75 and anyone else
        // gets 50.
        if (selectedWeight < USER_MIN_WEIGHT || selectedWeight > USER_MAX_WEIGHT) {
            if (gender == 1) {
                selectedWeight = 75f;
            } else {
                selectedWeight = 50f;
            }
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_slim_plan_height_weight;
    }

    public float getSelectedHeight() {
        return selectedHeight;
    }

    public float getSelectedWeight() {
        return selectedWeight;
    }

    private String getFormatNumber(float value) {
        // Rebuilds the formatter if the field is null. The default-locale NumberFormat drops
        // trailing zeros and keeps at most three decimals, so 175.0 shows as 175 and 62.5 as 62.5.
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance();
        }
        return numberFormat.format(value);
    }

}
