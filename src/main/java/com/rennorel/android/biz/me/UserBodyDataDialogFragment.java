/*
 * Bottom-sheet style dialog for entering one body measurement: a ScrollRuler picks the value, a
 * text label mirrors it, and a day switcher offsets the record date by up to two days before
 * today. Callers configure it through the setters (type, title, range, preset value, day-switcher
 * visibility) before it is shown, because onViewCreated reads those fields once to build the UI.
 * The record button either hands control to an injected RecodeOnClickListener or, without one,
 * posts the value and day-start timestamp through createBodyData. A successful post broadcasts a
 * RefreshRecodeWeight event on the event bus and closes the dialog.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.ScrollRuler;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.BizDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.text.NumberFormat;
import java.util.Map;

public class UserBodyDataDialogFragment extends BizDialogFragment {

    private LinearLayout llDayChange;
    private NumberFormat numberFormat = NumberFormat.getInstance();
    private ImageView ivDayLeft;
    private ImageView ivDayRight;
    private ScrollRuler srWeight;
    private TextView tvChangeDay;
    private TextView tvWeight;
    private TextView tvRecord;
    private TextView tvUnit;
    private TextView tvTitle;
    /**
     * Days back from today: 0 is today, 1 yesterday, 2 the day before; onLastNextDateClick keeps
     * it within 0..2 so it always indexes days.
     */
    private int currentDay = 0;
    private float selectedData;
    private static final String[] days = {"今天", "昨天", "前天",};

    private int type;
    private float max;
    private float min;
    private String title;
    private boolean isShowDayChange;

    private RecodeOnClickListener recodeOnClickListener;
    @Override
    public int getRootLayout() {
        return R.layout.fragment_body_weight_dialog_fragment;
    }

    /**
     * Indexed by type, so type must be 0..5; index 0 is kilograms, 1 to 4 centimetres and 5 a bare
     * space.
     */
    private String[] unit = {" kg", " cm", " cm", " cm", " cm", " "};

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        TextView tvCloseDialog = v.findViewById(R.id.tv_close_dialog);
        llDayChange = v.findViewById(R.id.ll_day_change);
        ivDayLeft = v.findViewById(R.id.iv_change_date_left);
        ivDayRight = v.findViewById(R.id.iv_change_date_right);
        tvChangeDay = v.findViewById(R.id.tv_change_day);
        srWeight = v.findViewById(R.id.sr_body_data_weight);
        tvWeight = v.findViewById(R.id.tv_body_data_weight);
        tvRecord = v.findViewById(R.id.tv_save_weight);
        tvUnit = v.findViewById(R.id.tv_unit_text);
        tvTitle = v.findViewById(R.id.tv_weight_text);
        v.findViewById(R.id.tv_save_weight);
        tvChangeDay.setText(days[0]);
        tvUnit.setText(unit[type]);
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
        }
        // A 0/0 range means setRange was never called, so the ruler keeps its own default range.
        if (min != 0 || max != 0) {
            srWeight.setRange(min, max);
        }
        ivDayLeft.setOnClickListener(view -> onLastNextDateClick(true));
        ivDayRight.setOnClickListener(view -> onLastNextDateClick(false));
        srWeight.setValueChangeListener(new ScrollRuler.OnValueChangeListener() {
            @Override
            public void onValueChange(float value) {
                // Skipping equal values avoids reformatting the label on every ruler callback that
                // reports the same value.
                if (selectedData != value) {
                    selectedData = value;
                    String str = getFormatNumber(value);
                    tvWeight.setText(str);
                }
            }
        });
        tvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recodeOnClickListener != null) {
                    recodeOnClickListener.onClick();
                } else {
                    // Midnight of today minus currentDay whole days; with currentDay at most 2 the
                    // int product is at most 172,800,000 and cannot overflow. For example
                    // currentDay 1 gives yesterday's start.
                    long ts = ChooseDateUtil.getDayStartTimeMs(System.currentTimeMillis())- currentDay * 24 * 60 * 60 * 1000;
                    Map<String, String> bodyDataParam = BizCommonFieldMap.buildCommonFieldMap();
                    LogHelper.i("UserBodyWeightDialogFragment","upDataWeight:"+selectedData+"_____ts:"+ts);
                    bodyDataParam.put("ts", String.valueOf(ts));
                    bodyDataParam.put("weight",String.valueOf(selectedData));
                    BizRequest.getInstance().createBodyData(bodyDataParam, new RequestListener<BaseModel<UserBodyDataModel>>() {
                        @Override
                        public void onResponse(BaseModel<UserBodyDataModel> baseModel) {
                            // An invalid response returns early, leaving the dialog open with no
                            // event posted; onFailure below likewise does nothing.
                            if (ObjectHelper.isIllegal(baseModel)) {
                                return;
                            }
                            LogHelper.i("UserBodyWeightDialogFragment", "onResponse");
                            EventBusEvents.RefreshRecodeWeight refreshRecodeWeight = new EventBusEvents.RefreshRecodeWeight();
                            refreshRecodeWeight.userBodyDataModel = baseModel.data;
                            EventBusManager.post(refreshRecodeWeight);
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onFailure(Throwable e) {
                        }
                    });
                }


            }
        });
        tvCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // A true flag, set by hideDayChange, makes the switcher INVISIBLE rather than GONE, so it
        // still takes its layout space.
        if (isShowDayChange) {
            llDayChange.setVisibility(View.INVISIBLE);
        } else {
            llDayChange.setVisibility(View.VISIBLE);
        }
        // Pushes the value preset through setSelectedData into the ruler and label; calling
        // setSelectedData after the view exists changes only the field.
        srWeight.setCurValue(selectedData);
        String str = getFormatNumber(selectedData);
        tvWeight.setText(str);

    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRange(float min, float max) {
        this.max = max;
        this.min = min;
    }

    /**
     * true steps one day further back and false one day toward today, clamped at 2 and 0. Then the
     * arrow icons are swapped: at 2 the left arrow shows its unchange drawable, at 0 the right one
     * does, and at 1 both show the active drawables.
     */
    private void onLastNextDateClick(boolean lastNext) {
        if (lastNext) {
            if (currentDay < 2) {
                currentDay++;
            }
        } else {
            if (currentDay > 0) {
                currentDay--;
            }
        }

        //选择的日期文案
        tvChangeDay.setText(days[currentDay]);
        if (currentDay == 2) {
            ivDayLeft.setImageResource(R.drawable.unchange_date_left);
            ivDayRight.setImageResource(R.drawable.change_date_right);
        } else if (currentDay < 2) {
            ivDayLeft.setImageResource(R.drawable.change_date_left);
            ivDayRight.setImageResource(R.drawable.change_date_right);
        }
        if (currentDay == 0) {
            ivDayLeft.setImageResource(R.drawable.change_date_left);
            ivDayRight.setImageResource(R.drawable.unchange_date_right);
        } else if (currentDay > 1) {
            ivDayRight.setImageResource(R.drawable.change_date_right);
            ivDayRight.setImageResource(R.drawable.change_date_right);
        }

    }

    /**
     * Value most recently chosen on the ruler, or the preset if the ruler never moved; listeners
     * read it when handling a record click.
     */
    public float getUpData() {
        return selectedData;
    }

    public int getCurrentDay() {
        return currentDay;
    }

    public void setSelectedData(float selectedData) {
        this.selectedData = selectedData;
    }

    /**
     * Must be called before the view is created, since onViewCreated reads the flag only once.
     */
    public void hideDayChange() {
        isShowDayChange = true;
    }

    public void showDayChange() {
        isShowDayChange = false;
    }

    public void dismissRecord(){
        dismissAllowingStateLoss();
    }

    /**
     * Uses the default-locale NumberFormat, which rounds to at most three fraction digits, so
     * 65.1234 shows as 65.123.
     */
    private String getFormatNumber(float value) {
        if (numberFormat == null) {
            numberFormat = NumberFormat.getInstance();
        }
        return numberFormat.format(value);
    }

    /**
     * When set, the record button calls only this listener and skips the built-in upload.
     */
    void setRecodeOnClickListener(RecodeOnClickListener recodeOnClickListener) {
        this.recodeOnClickListener = recodeOnClickListener;
    }

    interface RecodeOnClickListener {
        void onClick();
    }
}
