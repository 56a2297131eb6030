/*
 * Screen showing a user's body-data history for a week or month: a period label with earlier/later
 * arrows, the current value, its change, the record day count, a target row, a line chart and a
 * list of records. mExerciseInfoType (1 week, 2 month) and mDateRangeInfo together pick the shown
 * period; arrows and the week/month toggle replace the range and then call fetchUserBodyData.
 * Fetching is gated by isRequsetingExerciseInfo, which also blocks navigation while set. Results
 * are rendered through showExerciseInfo or showEmptyStatus, which draw the chart via
 * showScoreLineChart, and getCurrentData preloads a UserBodyDataDialogFragment with the latest
 * value before showing it.
 */
package com.rennorel.android.biz.me;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.view.LineChartView;
import com.rennorel.android.biz.me.adapter.UserDataRecordAdapter;
import com.rennorel.android.biz.me.model.BodyDataModel;
import com.rennorel.android.biz.me.model.BodyDataStatusModel;
import com.rennorel.android.biz.me.model.UserBodyDataModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.biz.me.utils.ExerciseInfoDataHelper;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserBodyDataFragment extends BaseFragment {
    private static final String TAG = "UserBodyDataFragment";
    public TextView tvWeight;
    public TextView tvChooseWeek;
    public TextView tvChooseMonth;
    public TextView tvCurDate;
    public TextView tvDays;
    /**
     * Period being shown; null until the first data or empty render, and reset to null by
     * showEmptyStatus.
     */
    public ChooseDateUtil.DateRangeInfo mDateRangeInfo;
    public LineChartView lcv;
    public ImageView ivChooseDateLeft;
    public ImageView ivChooseDateRight;
    public LinearLayout llChangeWeekMonth;
    public TextView tvDataText;
    public TextView tvDataTextChange;
    public TextView tvDataTextDays;
    public RelativeLayout rvTarget;
    public TextView tvTargetText;
    public TextView tvTarget;
    public TextView tvChangWeight;
    public TextView tvRecordText;
    public TextView tvRecord;
    public RecyclerView rlWeightRecord;
    public UserDataRecordAdapter recordAdapter;
    public ImageView ivAllow;
    public Typeface typeface;

    /**
     * Index into dataType for the unit suffix on the target text, and passed to the record
     * adapter.
     */
    public int type;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_user_body_data;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume with a loading indicator, and not as a click so showExerciseInfo
        // keeps an existing range.
        fetchUserBodyData(false,true);
    }

    @Override
    public void initView(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.initView(v, savedInstanceState);
        tvDataText = v.findViewById(R.id.tv_user_data_text);
        tvDataTextChange = v.findViewById(R.id.tv_user_data_text_change);
        tvDataTextDays = v.findViewById(R.id.tv_user_data_text_days);
        tvTargetText = v.findViewById(R.id.tv_target_text);
        tvRecordText = v.findViewById(R.id.tv_record_text);
        ivChooseDateLeft = v.findViewById(R.id.iv_user_center_change_date_left);
        ivChooseDateRight = v.findViewById(R.id.iv_user_center_change_date_right);
        tvCurDate = v.findViewById(R.id.tv_user_center_cur_date);
        llChangeWeekMonth = v.findViewById(R.id.ll_user_center_change_week_or_month);
        tvChooseWeek = v.findViewById(R.id.tv_user_center_switch_week);
        tvChooseMonth = v.findViewById(R.id.tv_user_center_switch_month);
        lcv = v.findViewById(R.id.lcv_user_center_linechart);
        tvWeight = v.findViewById(R.id.tv_user_center_data);
        tvChangWeight = v.findViewById(R.id.tv_user_center_data_change);
        tvDays = v.findViewById(R.id.tv_user_center_data_days);
        tvRecord = v.findViewById(R.id.tv_record);
        tvTarget = v.findViewById(R.id.tv_target);
        rvTarget = v.findViewById(R.id.rv_target);
        ivAllow = v.findViewById(R.id.iv_arrow);
        rlWeightRecord = v.findViewById(R.id.rl_weight_record);
        rlWeightRecord.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The font loads only while attached to an activity; without it the date and number views
        // keep their default typeface.
        if (getActivity() != null) {
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        }
        if (typeface != null) {
            tvCurDate.setTypeface(typeface);
            tvWeight.setTypeface(typeface);
            tvDays.setTypeface(typeface);
            tvChangWeight.setTypeface(typeface);
        }
        ivChooseDateLeft.setOnClickListener(view -> onLastNextDateClick(true));
        ivChooseDateRight.setOnClickListener(view -> onLastNextDateClick(false));

        llChangeWeekMonth.setOnClickListener(v1 -> {
            // A fast repeated tap, as reported by DisplayUtils for this view's id, is ignored so
            // one tap toggles only once.
            if (DisplayUtils.isFastDoubleClickNew(llChangeWeekMonth.getId())) {
                return;
            }
            onChangeWeekOrMonthClick();
        });
        rvTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBodyDataDialogFragment weightDialogFragment = new UserBodyDataDialogFragment();
                recordTarget(weightDialogFragment);
            }
        });
        tvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserBodyDataDialogFragment recordDialogFragment = new UserBodyDataDialogFragment();
                recordData(recordDialogFragment);
            }
        });
    }

    // 1: week, 2: month
    public int mExerciseInfoType = 1;

    /**
     * Set by fetchUserBodyData before the request starts; while it stays true, further fetches,
     * period arrows and the week/month toggle all return without doing anything.
     */
    public boolean isRequsetingExerciseInfo = false;

    /**
     * isOnClick tells showExerciseInfo to recompute the range from the server's lastTs;
     * isShowLoading is passed through to getBodyData.
     */
    public void fetchUserBodyData(boolean isOnClick, boolean isShowLoading) {
        if (isRequsetingExerciseInfo) {
            return;
        }
        isRequsetingExerciseInfo = true;
        getBodyData(isOnClick, isShowLoading);
    }

    //点击上一期下一期按钮
    public void onLastNextDateClick(boolean lastNext) {
        //当前在请求数据不执行
        if (isRequsetingExerciseInfo) {
            return;
        }

        // Arrows have no period to step from until data has been shown, and showEmptyStatus clears
        // the range, so taps then do nothing.
        if (mDateRangeInfo == null) {
            return;
        }

        // Steps by month in month mode and by week otherwise; true moves to the earlier period.
        if (mExerciseInfoType == 2) {
            if (lastNext) {
                mDateRangeInfo = ChooseDateUtil.getLastMonthDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextMonthDateRange(mDateRangeInfo);
            }
        } else {
            if (lastNext) {
                mDateRangeInfo = ChooseDateUtil.getLastWeekDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextWeekDateRange(mDateRangeInfo);
            }
        }
        tvCurDate.setText(mDateRangeInfo.range);
        // Fetches as a click without the loading indicator, so the label set above is then
        // replaced by the range built from the response's lastTs.
        fetchUserBodyData(true,false);
    }

    //点击切换周/月
    public void onChangeWeekOrMonthClick() {
        if (isRequsetingExerciseInfo) {
            return;
        }
        changeWeekOrMonthStatus();
        fetchUserBodyData(false,true);
    }

    //修改周/月按钮状态
    public void changeWeekOrMonthStatus() {
        // Toggling always resets to the period containing now, discarding any earlier period
        // chosen with the arrows.
        if (mExerciseInfoType == 2) {
            mExerciseInfoType = 1;
            long curTimeMillis = System.currentTimeMillis();
            mDateRangeInfo = ChooseDateUtil.getDateRange(curTimeMillis, mExerciseInfoType);
            chooseWeekStatus();
        } else {
            mExerciseInfoType = 2;
            long curTimeMillis = System.currentTimeMillis();
            mDateRangeInfo = ChooseDateUtil.getDateRange(curTimeMillis, mExerciseInfoType);
            chooseMonthStatus();
        }
    }



    //选择周
    public void chooseWeekStatus() {
        tvChooseMonth.setBackgroundResource(0);
        tvChooseMonth.setTextColor(Color.parseColor("#666666"));
        tvChooseWeek.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseWeek.setTextColor(Color.parseColor("#000000"));
    }


    //选择月
    public void chooseMonthStatus() {
        tvChooseWeek.setBackgroundResource(0);
        tvChooseWeek.setTextColor(Color.parseColor("#666666"));
        tvChooseMonth.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseMonth.setTextColor(Color.parseColor("#000000"));
    }


    //无数据时显示日期和空折线图
    public void showEmptyStatus() {
        // Builds a current-period range only so the label has text; the range is cleared again at
        // the end of this method.
        if (mDateRangeInfo == null) {
            //选择的周/月(默认显示这周或者这月)
            long curTimeMillis = System.currentTimeMillis();
            mDateRangeInfo = ChooseDateUtil.getDateRange(curTimeMillis, mExerciseInfoType);
        }
        //选择的时间段范围文案
        tvCurDate.setText(mDateRangeInfo.range);
        ivChooseDateLeft.setVisibility(View.INVISIBLE);
        ivChooseDateRight.setVisibility(View.INVISIBLE);
        showScoreLineChart(null, 0);
        // Clearing the range makes the next showExerciseInfo rebuild it and keeps the arrow
        // handlers inert in the meantime.
        mDateRangeInfo = null;
    }

    //展示体重信息
    public void showExerciseInfo(BodyDataModel bodyDataModel, boolean isOnClick) {
        //上一期下一期按钮状态
        ivChooseDateLeft.setVisibility(bodyDataModel.canForward ? View.VISIBLE : View.INVISIBLE);
        ivChooseDateRight.setVisibility(bodyDataModel.canBackward ? View.VISIBLE : View.INVISIBLE);
        //体重数据信息
        NumberFormat numberFormat = new DecimalFormat("#.##");
        tvWeight.setText(numberFormat.format(bodyDataModel.currentData));
        // Only positive changes get an explicit plus sign: 2 shows +2, -1.5 shows -1.5 and 0 shows
        // 0.
        String difference = bodyDataModel.differenceData > 0 ? "+" + numberFormat.format(bodyDataModel.differenceData) : numberFormat.format(bodyDataModel.differenceData);
        tvChangWeight.setText(difference);
        tvDays.setText(String.valueOf(bodyDataModel.recordDays));

        // A zero target leaves both the target field and its label with whatever they held before.
        if (bodyDataModel.target != 0) {
            target = bodyDataModel.target;
            tvTarget.setText(numberFormat.format(bodyDataModel.target)+dataType[type]);
        }
        //选择的周/月
        if (isOnClick || mDateRangeInfo == null) {
            long curTimeMillis = bodyDataModel.lastTs;
            //计算周/月的时间段
            mDateRangeInfo = ChooseDateUtil.getDateRange(curTimeMillis, mExerciseInfoType);
            tvCurDate.setText(mDateRangeInfo.range);
        }
        //体重折线图数据信息
        showScoreLineChart(bodyDataModel.dataList, bodyDataModel.target);
        showUserDataRecord(bodyDataModel.userBodyDataList,type);

    }

    public void showUserDataRecord(List<UserBodyDataModel> records,int dataType) {
        // A null list leaves the previous adapter in place; otherwise a new adapter replaces it,
        // and a delete inside it triggers refreshRecord.
        if (records != null) {
            recordAdapter = new UserDataRecordAdapter(getContext(), records,dataType);
            recordAdapter.setOnItemClickListener(new UserDataRecordAdapter.OnItemClick() {
                @Override
                public void onDeleteClick(int mCurWeek, int type) {
                    refreshRecord();
                }
            });
            rlWeightRecord.setAdapter(recordAdapter);
        }
    }

    //展示身体数据折线图
    public void showScoreLineChart(List<Float> dataList, float target) {
        ExerciseInfoDataHelper.BodyDataResultModel resultModel = null;
        List<String> dateTextList = null;
        // The month builder and month labels both depend on mDateRangeInfo, so it must be non-null
        // in month mode; any type other than 2 is drawn as a week.
        if (mExerciseInfoType == 2) {
            resultModel = ExerciseInfoDataHelper.getInstance().buildMonthBodyDataChartDataList(dataList, mDateRangeInfo, target);
            dateTextList = ChooseDateUtil.getMonthText(mDateRangeInfo);
        } else if (mExerciseInfoType == 1) {
            resultModel = ExerciseInfoDataHelper.getInstance().buildWeekBodyDataChartDataList(dataList, target);
            dateTextList = ChooseDateUtil.getWeekText();
        } else {
            resultModel = ExerciseInfoDataHelper.getInstance().buildWeekBodyDataChartDataList(dataList, target);
            dateTextList = ChooseDateUtil.getWeekText();
        }

        if (dataList == null || dataList.size() == 0) {
            // No data is drawn as an empty series, with -1 as the max/min indices and target,
            // still using the period's axis labels.
            lcv.setMaxMinInfo("", -1, "", -1).setTargetInfo(-1).show(new ArrayList<Float>(), dateTextList);
        } else {
            LogHelper.i("lcv","maxData"+resultModel.maxData+"maxIndex"+resultModel.maxIndex+"minData"+resultModel.minData+"minIndex"+resultModel.minIndex);
            for (int i = 0;i<resultModel.resultList.size();i++) {
                LogHelper.i("lcv","resultList.size"+i+"    resultListData"+resultModel.resultList.get(i));
            }
            // Max and min labels come from the helper's result as plain String.valueOf text, not
            // the two-decimal format used elsewhere.
            lcv.setMaxMinInfo(String.valueOf(resultModel.maxData), resultModel.maxIndex, String.valueOf(resultModel.minData), resultModel.minIndex).setTargetInfo(resultModel.target).show(resultModel.resultList, dateTextList);
        }
    }

    /**
     * Same unit table as the dialog's, indexed by type, so type must be 0..5.
     */
    private final String[] dataType = {" kg", " cm", " cm", " cm", " cm", " "};

    /**
     * Called from the target row's click with a newly created dialog.
     */
    public void recordTarget(UserBodyDataDialogFragment weightDialogFragment) {
    }

    /**
     * Called from the record button's click with a newly created dialog.
     */
    public void recordData(UserBodyDataDialogFragment weightDialogFragment) {
    }

    /**
     * Last non-zero target received in showExerciseInfo.
     */
    public float target;


    public void upDataTarget(float target, UserBodyDataDialogFragment weightDialogFragment) {
    }

    /**
     * Latest value fetched by getCurrentData; zero is treated as no value and is not preset into
     * the dialog.
     */
    public float currentData;

    /**
     * Asks the server for the status of the given data type, then opens the dialog; an invalid
     * response or a failure returns without showing it.
     */
    public void getCurrentData(int type, UserBodyDataDialogFragment weightDialogFragment) {
        Map<String, String> bodyDataParam = BizCommonFieldMap.buildCommonFieldMap();
        bodyDataParam.put("dataType", String.valueOf(type));
        BizRequest.getInstance().getBodyDataStatus(bodyDataParam, new RequestListener<BaseModel<BodyDataStatusModel>>() {
            @Override
            public void onResponse(BaseModel<BodyDataStatusModel> baseModel) {
                if (ObjectHelper.isIllegal(baseModel) || baseModel.isIllegal()) {
                    return;
                }
                UserBodyDataFragment.this.currentData = baseModel.data.currentData;
                if (currentData != 0) {
                    weightDialogFragment.setSelectedData(currentData);
                }
                // The dialog is shown whether or not a value was preset, so it opens at the
                // ruler's default when currentData is zero.
                weightDialogFragment.show(UserBodyDataFragment.this, UserBodyDataDialogFragment.class.getSimpleName());
                AliLogManager.loge(TAG,"currentData:"+currentData);

            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }
    public void refreshRecord() {
    }

    public void createBodyData(float selectedData, UserBodyDataDialogFragment weightDialogFragment) {
    }
    /**
     * Called by fetchUserBodyData once the in-progress flag is set.
     */
    public void getBodyData(boolean isOnClick, boolean isShowLoading) {

    }
}
