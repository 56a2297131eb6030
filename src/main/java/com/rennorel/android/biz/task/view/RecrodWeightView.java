/*
 * Compound view that inflates layout_task_page_record_page into itself and shows a weight-record
 * card. The card's text, status icon and tip follow a BodyDataStatusModel. Taps are forwarded to a
 * ClickItmeListener: the card passes the current weight, and the close button calls onClose.
 * currentWeight comes from showRecodeWeight or setCurrentWeight, with zero treated as unknown and
 * replaced by LoginController.getWeight() when the card is tapped.
 */
package com.rennorel.android.biz.task.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.cardview.CardView;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.me.model.BodyDataStatusModel;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class RecrodWeightView extends RelativeLayout {
    private CardView cvRecordWeight;
    private TextView tvRecordWeightText;
    private TextView tvRecordWeightTip;
    private ImageView iviRecodeWeightStatus;
    /**
     * Zero means no weight is known yet; the card click replaces it with the stored login weight.
     */
    private float currentWeight;


    /**
     * All constructors chain to the three-argument one, so init runs however the view is created.
     */
    public RecrodWeightView(Context context) {
        this(context, null);
    }

    public RecrodWeightView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecrodWeightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * When null, both the card tap and the close tap are ignored.
     */
    private ClickItmeListener clickItmeListener;

    public interface ClickItmeListener {
        void onClick(float weight);

        void onClose();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_task_page_record_page, this);
        cvRecordWeight = findViewById(R.id.cv_record_weight);
        cvRecordWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Without a listener the fallback below is skipped as well, so currentWeight stays
                // unchanged.
                if (clickItmeListener != null) {
                    // Fall back to the stored user weight when none has been recorded yet
                    if (currentWeight == 0) {
                        // The fallback is written back to the field, so later taps reuse it until
                        // showRecodeWeight or setCurrentWeight replaces it.
                        currentWeight = LoginController.getWeight();
                    }
                    clickItmeListener.onClick(currentWeight);
                }
            }
        });
        findViewById(R.id.iv_close_record_weight).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (clickItmeListener != null) {
                    clickItmeListener.onClose();
                }
            }
        });
        tvRecordWeightText = findViewById(R.id.tv_record_weight_text);
        tvRecordWeightTip = findViewById(R.id.tv_record_weight_tip);
        iviRecodeWeightStatus = findViewById(R.id.iv_record_weight_status);
    }

    public void showRecodeWeight(BodyDataStatusModel bodyDataStatusModel) {
        // A model rejected by ObjectHelper.isIllegal leaves the text, icon and currentWeight
        // unchanged.
        if (ObjectHelper.isIllegal(bodyDataStatusModel)) return;
        if (!TextUtils.isEmpty(bodyDataStatusModel.weightTip)) {
            tvRecordWeightTip.setText(bodyDataStatusModel.weightTip);
            tvRecordWeightTip.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the tip's space, so the layout does not shift when the tip is empty.
            tvRecordWeightTip.setVisibility(INVISIBLE);
            VdsAgent.onSetViewVisibility(tvRecordWeightTip, INVISIBLE);
        }
        // The recorded flag picks both the label and the icon, keeping the two in step.
        if (bodyDataStatusModel.currentWeightRecorded) {
            tvRecordWeightText.setText("已记录体重");
            iviRecodeWeightStatus.setImageResource(R.drawable.alread_recode_weight);
        } else {
            tvRecordWeightText.setText("记录体重");
            iviRecodeWeightStatus.setImageResource(R.drawable.not_record_weight);
        }
        // Overwrites currentWeight even with 0, in which case the next card tap falls back to the
        // stored login weight.
        this.currentWeight = bodyDataStatusModel.currentData;
    }

    public void setCurrentWeight(float currentWeight) {
        this.currentWeight = currentWeight;
    }

    /**
     * Passing null turns off both the card and close callbacks.
     */
    public void setClickItemListener(ClickItmeListener clickItmeListener) {
        this.clickItmeListener = clickItmeListener;
    }
}
