/*
 * Shows the training statistics page: week or month totals, the average score, ranked motions and
 * a score line chart, all fetched from the server for one date range. Two pieces of shared state
 * drive it: mExerciseInfoType (week or month) and mDateRangeInfo (the range being viewed). The
 * week/month toggle, the date arrows and onResume each change that state and then call
 * fetchExerciseData. Its response handler fills the views and, when asked, replaces the range with
 * one built from the server's latest timestamp. One in-flight flag blocks further toggles, arrow
 * steps and requests until the pending request succeeds or fails.
 */
package com.rennorel.android.biz.task.view;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.view.LineChartView;
import com.rennorel.android.biz.growth.activity.ExclusiveTeacherActivity;
import com.rennorel.android.biz.me.model.ExerciseInfo;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.biz.me.utils.ExerciseInfoDataHelper;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.List;
import java.util.Map;

/**
 * 运动记录(训练中心主页)
 */
public class TrainRecordFragment extends BaseFragment {

    private static final String TAG = "TrainRecordFragment";

    private LinearLayout llChangeWeekMonth; // 切换周、月
    private TextView tvChooseWeek, tvChooseMonth;

    // 中间日期选择
    private ImageView ivChooseDateLeft, ivChooseDateRight;
    private TextView tvCurDate;

    private ImageView redDot;

    private TextView promptMessage;

    /*时间    训练数据段*/
    private Typeface typeface;
    private TextView tvDataTime, tvDataExerciseCount, tvDataFloaterCount, tvScore;

    // 动作详情部分
    private TextView tvBestMotionName, tvFirstMotion, tvSecondMotion, tvThirdMotion;

    private LineChartView lcv;

    public static TrainRecordFragment newInstance() {
        Bundle args = new Bundle();
        TrainRecordFragment fragment = new TrainRecordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // 1：周，2：月
    private int mExerciseInfoType = 1;
    /**
     * Set when a request is sent and cleared in both onResponse and onFailure; each user action
     * that would change the type or range checks it first, so a response is never applied to a
     * range that has since moved.
     */
    private boolean isRequsetingExerciseInfo = false;
    /**
     * Sent with every request as the sourcePage parameter.
     */
    private static final int FROM_TRAIN_RECORD = 2;
    /////////////// 运动统计相关 //////////////////
    private ChooseDateUtil.DateRangeInfo mDateRangeInfo;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_train_record;
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        llChangeWeekMonth = view.findViewById(R.id.ll_train_center_change_week_or_month);
        tvChooseWeek = view.findViewById(R.id.tv_train_center_switch_week);
        tvChooseMonth = view.findViewById(R.id.tv_train_center_switch_month);

        ivChooseDateLeft = view.findViewById(R.id.iv_train_center_change_date_left);
        ivChooseDateRight = view.findViewById(R.id.iv_train_center_change_date_right);
        tvCurDate = view.findViewById(R.id.tv_train_center_cur_date);
        redDot = view.findViewById(R.id.reddot);
        promptMessage = view.findViewById(R.id.tv_train_center_exclusive_teacher_title_prompt_message);
        //时间    训练数据
        tvDataTime = view.findViewById(R.id.tv_train_center_data_time);
        tvDataExerciseCount = view.findViewById(R.id.tv_train_center_data_exercise_count);
        tvDataFloaterCount = view.findViewById(R.id.tv_train_center_data_floater_count);
        tvScore = view.findViewById(R.id.tv_train_center_score);
        // 动作详情
        tvBestMotionName = view.findViewById(R.id.tv_train_center_motion_name);
        tvFirstMotion = view.findViewById(R.id.tv_train_center_motion_first);
        tvSecondMotion = view.findViewById(R.id.tv_train_center_motion_second);
        tvThirdMotion = view.findViewById(R.id.tv_train_center_motion_third);
        lcv = view.findViewById(R.id.lcv_user_center_linechart);
        if (getActivity() != null) {
            // The bold digit font is loaded from the app assets only while the fragment is
            // attached to an activity; if it is not loaded, the date and number views keep their
            // layout font.
            typeface = Typeface.createFromAsset(getActivity().getAssets(), "DIN_Alternate_Bold.ttf");
        }
        if (typeface != null) {
            tvCurDate.setTypeface(typeface);
            tvDataTime.setTypeface(typeface);
            tvDataExerciseCount.setTypeface(typeface);
            tvDataFloaterCount.setTypeface(typeface);
            tvScore.setTypeface(typeface);
        }

        View vExclusiveTeacher = view.findViewById(R.id.v_train_center_exclusive_teacher);
        vExclusiveTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps on the same view id are dropped by the double-click check.
                if (DisplayUtils.isFastDoubleClickNew(vExclusiveTeacher.getId())) {
                    return;
                }
                ExclusiveTeacherActivity.start(getActivity(), 0);
            }
        });

        View vYsxsEntrance = view.findViewById(R.id.rv_ysxs_entrance);
        vYsxsEntrance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(vYsxsEntrance.getId())) {
                    return;
                }
                CourseService.getInstance().startWuKong();
            }
        });

        ivChooseDateLeft.setOnClickListener(v -> onLastNextDateClick(true));
        ivChooseDateRight.setOnClickListener(v -> onLastNextDateClick(false));

        llChangeWeekMonth.setOnClickListener((v) -> {
            if (DisplayUtils.isFastDoubleClickNew(llChangeWeekMonth.getId())) {
                return;
            }
            onChangeWeekOrMonthClick();
        });

        // The last chosen week/month mode is read back from the helper, which
        // changeWeekOrMonthStatus writes on every toggle, so the choice survives leaving the page.
        mExerciseInfoType = ExerciseInfoDataHelper.getInstance().getExerciseInfoShowType();
        if (mExerciseInfoType == 1) {
            chooseWeekStatus();
        } else {
            chooseMonthStatus();
        }

        // 初始化时，就使用当前日期
        mDateRangeInfo = ChooseDateUtil.getDateRange(System.currentTimeMillis(), mExerciseInfoType);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a visible fragment refreshes. The fetch sends no date parameters and lets the
        // response reset the range from the server's last timestamp.
        if (!isHidden()) {
            showRedDot();
            fetchExerciseData(false, true);
        }

    }

    private void showRedDot() {
        // One stored flag controls both the red dot and the prompt text.
        if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "coach_bind_show_red_dot", false)) {
            redDot.setVisibility(View.VISIBLE);
            promptMessage.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
            promptMessage.setVisibility(View.GONE);
        }
    }

    private void onChangeWeekOrMonthClick() {
        // Toggling mid-request is ignored, so the mode sent in the pending request still matches
        // the response that comes back.
        if (isRequsetingExerciseInfo) {
            return;
        }
        changeWeekOrMonthStatus();
        // 选择新的标记类型，将日期置空 --> 用于获取近一个月或最新一周月数据
        mDateRangeInfo = null;
        // With the range cleared and no date parameters sent, the server returns its latest week
        // or month, and needReqServer rebuilds the range from that response.
        fetchExerciseData(false, true);
    }

    private void changeWeekOrMonthStatus() {
        if (mExerciseInfoType == 2) {
            mExerciseInfoType = 1;
            chooseWeekStatus();
        } else {
            mExerciseInfoType = 2;
            chooseMonthStatus();
        }
        ExerciseInfoDataHelper.getInstance().setExerciseInfoShowType(mExerciseInfoType);
    }

    private void chooseWeekStatus() {
        // Background resource 0 clears the highlight from the unselected label.
        tvChooseMonth.setBackgroundResource(0);
        tvChooseMonth.setTextColor(Color.parseColor("#666666"));
        tvChooseWeek.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseWeek.setTextColor(Color.parseColor("#000000"));
    }

    private void chooseMonthStatus() {
        tvChooseWeek.setBackgroundResource(0);
        tvChooseWeek.setTextColor(Color.parseColor("#666666"));
        tvChooseMonth.setBackgroundResource(R.drawable.shape_week_or_month_choosed);
        tvChooseMonth.setTextColor(Color.parseColor("#000000"));
    }

    private void showScoreLineChart(List<Float> primaryData) {
        if (primaryData == null) {
            return;
        }
        // With fewer than seven points the chart is left as it was. Otherwise the helper adapts
        // the series to the current range, and it is paired with bottom labels built from that
        // same range.
        if (primaryData.size() < 7) {
            return;
        }
        List<Float> chartData = ExerciseInfoDataHelper.getInstance().buildExerciseChartDataList(primaryData, mDateRangeInfo, 222);
        List<String> xDataTextList = ChooseDateUtil.getBottomDateText(mDateRangeInfo);
        lcv.show(chartData, xDataTextList);
    }

    private void onLastNextDateClick(boolean isLast) {
        if (isRequsetingExerciseInfo) {
            return;
        }
        // The range is null after a failed fetch (see showEmptyStatus). Stepping needs a base
        // range, so the arrows do nothing until a toggle or resume fetch rebuilds it.
        if (mDateRangeInfo == null) {
            return;
        }
        // The range moves one month or one week before the request is sent, and the date label is
        // updated at once rather than waiting for the response.
        if (mExerciseInfoType == 2) {
            if (isLast) {
                mDateRangeInfo = ChooseDateUtil.getLastMonthDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextMonthDateRange(mDateRangeInfo);
            }
        } else {
            if (isLast) {
                mDateRangeInfo = ChooseDateUtil.getLastWeekDateRange(mDateRangeInfo);
            } else {
                mDateRangeInfo = ChooseDateUtil.getNextWeekDateRange(mDateRangeInfo);
            }
        }
        tvCurDate.setText(mDateRangeInfo.range);
        // Explicit dateStart/dateEnd are sent, and the response must not reset the range;
        // otherwise the view would jump back to the latest period.
        fetchExerciseData(true, false);
    }

    /**
     * @param useDateParam  是否使用了日期参数 true : 向前选去日期 ，false 默认最新一周，月的数据
     * @param needReqServer 是否根据返回的最新时间重置日期范围
     */
    private void fetchExerciseData(boolean useDateParam, boolean needReqServer) {
        // A second call while a request is pending is dropped, not queued.
        if (isRequsetingExerciseInfo) {
            return;
        }
        isRequsetingExerciseInfo = true;
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("dateType", String.valueOf(mExerciseInfoType));
        // Dates are sent only when asked for and a range exists; otherwise the server picks the
        // period for dateType on its own.
        if (useDateParam && mDateRangeInfo != null) {
            long startDateMs = mDateRangeInfo.startDateMs;
            long endDateMs = mDateRangeInfo.endDateMs;
            params.put("dateStart", String.valueOf(startDateMs));
            params.put("dateEnd", String.valueOf(endDateMs));
        }
        params.put("sourcePage", String.valueOf(FROM_TRAIN_RECORD));
        BizRequest.getInstance().getExerciseData(params, new RequestListener<BaseModel<ExerciseInfo>>() {
            @Override
            public void onResponse(final BaseModel<ExerciseInfo> response) {
                isRequsetingExerciseInfo = false;
                // A null response, null data, or a response the model marks illegal are all
                // handled the same way as a network failure.
                if (ObjectHelper.isIllegal(response) || ObjectHelper.isIllegal(response.data) || response.isIllegal()) {
                    showEmptyStatus();
                    return;
                }
                showExerciseInfo(response.data, needReqServer);
            }

            @Override
            public void onFailure(Throwable t) {
                isRequsetingExerciseInfo = false;
                showEmptyStatus();
            }
        });
    }

    private void showExerciseInfo(ExerciseInfo info, boolean needReqServer) {
        // canForward shows the left arrow (previous period) and canBackword the right one.
        // INVISIBLE keeps their space, so the date label does not shift.
        ivChooseDateLeft.setVisibility(info.canForward ? View.VISIBLE : View.INVISIBLE);
        ivChooseDateRight.setVisibility(info.canBackword ? View.VISIBLE : View.INVISIBLE);
        /* 显示训练数据 */
        tvDataTime.setText(String.valueOf(info.exerciseDays));
        tvDataExerciseCount.setText(String.valueOf(info.exerciseCount));
        tvDataFloaterCount.setText(String.valueOf(info.floaterTouchCount));
        // The average score is rounded up; for example, 85.2 shows as 86.
        tvScore.setText(String.valueOf((int) Math.ceil(info.aveCourseScore)));
        if (!TextUtils.isEmpty(info.bestMotionName)) {
            tvBestMotionName.setText(info.bestMotionName);
        } else {
              tvBestMotionName.setText("-");
        }
        // Only the first three ranks are shown. When the list is non-empty, an empty entry or a
        // missing rank shows "-" for that label.
        tvFirstMotion.setText("1ST.-");
        tvSecondMotion.setText("2ND.-");
        tvThirdMotion.setText("3RD.-");
        if (info.motionRank != null && info.motionRank.size() > 0) {
            for (int i = 0; i < info.motionRank.size(); i++) {
                if (i == 0) {
                    String motion = info.motionRank.get(0);
                    if (!TextUtils.isEmpty(motion)) {
                        tvFirstMotion.setText(String.format("1ST.%s", motion));
                    }
                } else if (i == 1) {
                    String motion = info.motionRank.get(1);
                    if (!TextUtils.isEmpty(motion)) {
                        tvSecondMotion.setText(String.format("2ND.%s", motion));
                    }
                } else if (i == 2) {
                    String motion = info.motionRank.get(2);
                    if (!TextUtils.isEmpty(motion)) {
                        tvThirdMotion.setText(String.format("3RD.%s", motion));
                    }
                }
            }
        } else {
            tvFirstMotion.setText("1ST.-");
            tvSecondMotion.setText("2ND.-");
            tvThirdMotion.setText("3RD.-");
        }
        if (needReqServer) {
            // The range is rebuilt before the chart is drawn, so the chart's range-based data and
            // bottom labels match the period the server returned.
            mDateRangeInfo = ChooseDateUtil.getDateRange(info.lastTs, mExerciseInfoType);
            tvCurDate.setText(mDateRangeInfo.range);
        }

        // 画分数折线图
        showScoreLineChart(info.scoreList);


    }

    /**
     * Shows the range being viewed, or the current period when none is set, and hides both arrows.
     * It then drops the range, so arrow clicks are ignored until a toggle or resume fetch rebuilds
     * it from the server.
     */
    private void showEmptyStatus() {
        if (mDateRangeInfo == null) {
            mDateRangeInfo = ChooseDateUtil.getDateRange(System.currentTimeMillis(), mExerciseInfoType);
        }

        tvCurDate.setText(mDateRangeInfo.range);
        ivChooseDateLeft.setVisibility(View.INVISIBLE);
        ivChooseDateRight.setVisibility(View.INVISIBLE);
        // 重置日期
        mDateRangeInfo = null;
    }


}
