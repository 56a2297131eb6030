/*
 * Shows a scroll ruler on which the user picks a target weight, bounded by how much weight loss
 * the user's BMI allows. initData reads the height and weight arguments, computes BMI and from it
 * the largest allowed loss; initView then uses those fields to set the ruler range, start in the
 * middle of the loss range and keep the target and loss labels in step with the ruler. The current
 * pick is kept in mSelectedWeight, which getTargetWeight returns, so initData has to run before
 * initView or the range is built from zeros.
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
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.thirdparty.growingio.GIOManager;

import java.text.NumberFormat;

/**
 * 智能减脂计划-问卷-展示目标体重
 */
public class SlimPlanTargetWeightFragment extends BaseFragment {

    private static final String USER_HEIGHT = "user_height";
    private static final String USER_WEIGHT = "user_weight";
    private TextView tvTargetWeight;
    private float mUserRealHeight, mUserRealWeight; //用户真实身高体重
    private float mUserBMI; //用户BMI值
    /**
     * Smallest allowed loss; it sets the ruler's upper bound, so the heaviest target is the
     * current weight minus 1kg, rounded up.
     */
    private float mReduceMin = 1; //用户减重最少1kg
    private float mReduceMax; //用户可减重最大值
    private TextView tvReduce;
    private NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Last value taken from the ruler; it starts at the initial target, so getTargetWeight has a
     * value even if the user never scrolls.
     */
    private float mSelectedWeight; //滚动值
    private ScrollRuler srTargetWeight;

    /**
     * Height in cm and weight in kg are passed through the arguments bundle so they survive the
     * fragment being recreated.
     */
    public static SlimPlanTargetWeightFragment newInstance(float height, float weight) {
        SlimPlanTargetWeightFragment fragment = new SlimPlanTargetWeightFragment();
        Bundle args = new Bundle();
        args.putFloat(USER_HEIGHT, height);
        args.putFloat(USER_WEIGHT, weight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_slim_plan_target_weight;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sends one exposure event to GrowingIO each time the fragment is created.
        GIOManager.track("client_physicaltest_refinedata_targetweightdata_sw");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        srTargetWeight = view.findViewById(R.id.sr_ystc_target_weight_weight);
        tvTargetWeight = view.findViewById(R.id.tv_ystc_target_weight_weight);
        tvReduce = view.findViewById(R.id.tv_ystc_target_weight_reduce);
        // The font is loaded from the app assets on every initView and is applied only to the
        // target weight label.
        Typeface mTypeFaceDIN = Typeface.createFromAsset(getContext().getAssets(), "DIN_Alternate_Bold.ttf");
        tvTargetWeight.setTypeface(mTypeFaceDIN);
        srTargetWeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Repeated callbacks with the same value are skipped, so the labels are only
                // rewritten when the pick changes.
                if (mSelectedWeight != value) {
                    mSelectedWeight = value;
                    String formatNumber = getFormatNumber(value);
                    tvTargetWeight.setText(formatNumber);
                    // The loss label is always current weight minus pick, e.g. 70kg with the ruler
                    // at 62 shows "8kg".
                    float reduceValue = mUserRealWeight - value;
                    String reduceFormatNumber = getFormatNumber(reduceValue);
                    tvReduce.setText(reduceFormatNumber + "kg");
                }
            }
        });
        // The ruler opens at half the largest loss: for 170cm and 70kg, mReduceMax is 11, so the
        // loss shows "5.5kg" and the target starts at 64.5.
        float reduceInitValue = mReduceMax / 2;
        String reduceInitFormatNumber = getFormatNumber(reduceInitValue);
        tvReduce.setText(reduceInitFormatNumber + "kg");
        // The lower bound is rounded down and the upper one up, so both ends are whole kilograms:
        // 70kg with a largest loss of 11 gives a range of 59 to 69.
        float minWeight = (float) Math.floor(mUserRealWeight - mReduceMax);
        float maxWeight = (float) Math.ceil(mUserRealWeight - mReduceMin);
        srTargetWeight.setRange(minWeight, maxWeight);
        float initWeight = mUserRealWeight - reduceInitValue;
        // The field is set before the ruler so a listener callback with the same value does
        // nothing.
        mSelectedWeight = initWeight;
        srTargetWeight.setCurValue(mSelectedWeight);
        String initWeightFormatNumber = getFormatNumber(initWeight);
        tvTargetWeight.setText(initWeightFormatNumber);
    }

    @Override
    public void initData() {
        super.initData();
        Bundle args = getArguments();
        mUserRealWeight = args.getFloat(USER_WEIGHT);
        mUserRealHeight = args.getFloat(USER_HEIGHT);
        //身高单位为cm
        mUserBMI = mUserRealWeight / (mUserRealHeight * mUserRealHeight) * 10000;
        // Below 22 the largest loss is fixed at 3kg, from 22 up to 24 it is 12% of the weight, and
        // from 24 upward it is 15%, each rounded up to a whole kilogram (70kg at BMI 24.2 gives
        // ceil(10.5) = 11).
        if (mUserBMI < 22) {
            mReduceMax = 3;
        } else {
            if (mUserBMI >= 24) {
                mReduceMax = (float) Math.ceil(mUserRealWeight * 0.15f);
            } else {
                mReduceMax = (float) Math.ceil(mUserRealWeight * 0.12f);
            }
        }
    }

    public float getTargetWeight() {
        return mSelectedWeight;
    }

    /**
     * Formats with the default locale's NumberFormat, rebuilding it only if the field was cleared.
     */
    private String getFormatNumber(float value) {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance();
        }
        return numberFormat.format(value);
    }

}
