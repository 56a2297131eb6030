/*
 * Shows training records grouped by month in a sticky-header list. Each entry of mGroups becomes a
 * header with month, year, session count and total kcal, followed by one row per ReportModel in
 * its courseReportList. Only the last group has a footer. That footer is the empty state when the
 * only group has no records; otherwise it reads loading or no-more-data from mHaveMore, which
 * setHaveMoreData updates before redrawing it. Taps on the header's month area or read-all link go
 * to the OnClickHeaderListener. setGroups and clear replace or empty the data and trigger a full
 * redraw.
 */
package com.rennorel.android.biz.me.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.me.model.ExerciseReportGroupModel;
import com.rennorel.android.biz.me.utils.ChooseDateUtil;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.view.stickyrv.adapter.GroupedRecyclerViewAdapter;
import com.rennorel.android.core.view.stickyrv.holder.BaseViewHolder;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

public class ExerciseRecordAdapter extends GroupedRecyclerViewAdapter {

    /**
     * Held by reference, not copied, so clear() empties the same list the caller passed to the
     * constructor or setGroups. A null list makes every count zero.
     */
    private ArrayList<ExerciseReportGroupModel> mGroups;
    /**
     * Loaded once per adapter from the app assets. It is applied to the header count and to each
     * row's score and time.
     */
    private Typeface typeface;

    /**
     * Read only when the footer is bound, so assigning it directly does not redraw anything;
     * setHaveMoreData stores it and refreshes the footer.
     */
    public boolean mHaveMore = true;
    private OnClickHeaderListener mListener;

    public ExerciseRecordAdapter(Context context, ArrayList<ExerciseReportGroupModel> data) {
        super(context);
        this.mGroups = data;
        typeface = Typeface.createFromAsset(context.getAssets(),"DIN_Alternate_Bold.ttf");
    }

    @Override
    public int getGroupCount() {
        return mGroups == null ? 0 : mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns zero when there are no groups or when the group's record list is null, so a
        // group with no records still gets its header.
        if (mGroups == null || mGroups.size() == 0)
            return 0;
        if (mGroups.get(groupPosition).courseReportList != null) {
            return mGroups.get(groupPosition).courseReportList.size();
        }
        return 0;
    }

    @Override
    public boolean hasFooter(int groupPosition) {
        // True only for the last group, so the list ends with exactly one footer; with a single
        // group, that footer also carries the empty state.
        return mGroups != null && groupPosition == mGroups.size() - 1;
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
        View emptyView = holder.get(R.id.view_footer_empty);
        TextView footerView = holder.get(R.id.tv_footer);
        // Empty-state branch runs only when there is exactly one group and its record list is null
        // or empty. It shows the empty view with the no-records text, hides its button and the
        // footer text, then returns early. With two or more groups, or one non-empty group, the
        // normal branch below runs instead.
        if (mGroups != null && mGroups.size() == 1 ){
            if (mGroups.get(groupPosition) != null
                    && (mGroups.get(groupPosition).courseReportList == null
                    || mGroups.get(groupPosition).courseReportList.size() == 0)) {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                    // Each visibility change is passed to VdsAgent right after it is made, a
                    // pattern repeated throughout these adapters.
                    VdsAgent.onSetViewVisibility(emptyView, View.VISIBLE);
                    TextView emptyContentView = emptyView.findViewById(R.id.tv_empty_report_content);
                    TextView emptyBtnView = emptyView.findViewById(R.id.tv_empty_report_btn);
                    emptyContentView.setText("没有训练记录，快去选课开始训练吧");
                    emptyBtnView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(emptyBtnView, View.GONE);
                }
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(footerView, View.GONE);
                }
                return;
            }
        }
        // Normal branch hides the empty view again, because a recycled holder may still show it
        // from an earlier empty-state bind. The text reads loading while mHaveMore is true and
        // no-more-data once it is false.
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(emptyView, View.GONE);
        }
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(footerView, View.VISIBLE);
            if (mHaveMore)
                footerView.setText("加载中···");
            else
                footerView.setText("没有更多数据了");
        }
    }

    @Override
    public boolean hasHeader(int groupPosition) {
        // Every group gets a header, including a group with no records.
        return true;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        if (mGroups == null || mGroups.size() == 0)
            return;
        ExerciseReportGroupModel groupModel = mGroups.get(groupPosition);
        if (groupModel == null)
            return;

        TextView monthView = holder.get(R.id.tv_exercise_report_group_month);
        TextView yearView = holder.get(R.id.tv_exercise_report_group_year);
        TextView readAllView = holder.get(R.id.tv_exercise_report_read_all_record);
        TextView countView = holder.get(R.id.tv_exercise_report_group_count);
        TextView kcalView = holder.get(R.id.tv_exercise_report_group_kcal);
        LinearLayout monthLayout = holder.get(R.id.ll_exercise_report_group_month);

        if (monthView != null) {
            monthView.setText(groupModel.month);
        }

        if (yearView != null) {
            yearView.setText(String.valueOf(groupModel.year));
        }

        if (countView != null) {
            if(typeface != null){
                countView.setTypeface(typeface);
            }
            countView.setText(String.valueOf(groupModel.totalCount));
        }

        if (kcalView != null) {
            // Total calories are rounded to the nearest whole kcal; for example 152.5 shows as
            // 153.
            kcalView.setText(String.format("累计消耗千卡：%d", Math.round(groupModel.totalCaloriesConsumed)));
        }

        if (monthLayout != null) {
            // The listener is read at click time, so setOnClickHeaderListener may be called after
            // the header is bound.
            monthLayout.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (mListener != null) {
                    mListener.onClickMonth();
                }
            });
        }

        if (readAllView != null) {
            // The read-all link is visible only in single-month mode. INVISIBLE rather than GONE
            // keeps its space in the header, and the click handler is attached in both cases.
            if (groupModel.isSingleMonthMode) {
                readAllView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(readAllView, View.VISIBLE);
            } else {
                readAllView.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(readAllView, View.INVISIBLE);
            }
            readAllView.setOnClickListener(v -> {
                VdsAgent.lambdaOnClick(v);
                if (mListener != null) {
                    mListener.onClickReadAll();
                }
            });
        }
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        // Rows are bound only when the group has a non-empty list. The six views below are used
        // without null checks, so item_train_record must contain every one of those ids.
        if (mGroups == null || mGroups.size() <= 0)
            return;
        if (mGroups.get(groupPosition) == null)
            return;
        if (mGroups.get(groupPosition).courseReportList != null&&
                mGroups.get(groupPosition).courseReportList.size() > 0) {
            ReportModel model = mGroups.get(groupPosition).courseReportList.get(childPosition);

            TextView timeView = holder.get(R.id.tv_train_time);
            RoundedImageView courseImgView = holder.get(R.id.iv_train_course_img);
            TextView scoreView = holder.get(R.id.tv_train_score);
            TextView courseNameView = holder.get(R.id.tv_train_course_name);
            TextView scheduleNameView = holder.get(R.id.tv_train_schedule_name);
            TextView infoView = holder.get(R.id.tv_train_info);

            timeView.setText(ChooseDateUtil.getMDHmTime(model.ts));
            if (!ObjectHelper.isIllegal(model.courseImg)) {
                String imgUrl = CommonFactory.buildImageUrl(model.courseImg);
                // mContext is cast to Activity, so the adapter must be built with an Activity
                // context or this line throws ClassCastException.
                ImageManager.load((Activity) mContext, imgUrl, courseImgView);
            }

            // Duration is truncated to whole seconds, then shown as whole minutes plus a single
            // tenths digit.
            int completeTime = (int) model.courseCompleteTime;
            int completeMinute = completeTime / 60;
            // remaining seconds as tenths of a minute, rounded up and capped at 9
            float diff = (float) (completeTime % 60)*10 / 60;
            // For 125 s: minute 2, remainder 5, diff 50/60 ≈ 0.83, ceil gives 1, shown as 2.1. For
            // 175 s: remainder 55, diff ≈ 9.17, capped to 9, so the text reads 2.9 and never 2.10.
            int completeMinuteDiff = 0;
            if (diff >= 9){
                completeMinuteDiff = 9;
            }else {
                completeMinuteDiff = (int)Math.ceil(diff);
            }
            // Score and calories are rounded up, so a score of 84.1 becomes 85 and qualifies for
            // the badge below.
            int score = (int) Math.ceil(model.courseScore);
            int calorie = (int) Math.ceil(model.caloriesConsumed);

            if(typeface != null){
                scoreView.setTypeface(typeface);
                timeView.setTypeface(typeface);
            }

            // There are three layouts. Regular courses show the numeric score as a badge at 85 or
            // above, and otherwise put it inline before duration and kcal. Within the
            // JustDance/TaskDance branch, battles show score and duration only, with no badge or
            // kcal. Other dances badge only grade A or S, and otherwise prefix the grade to the
            // info text.
            if (!model.isJustDance()&&!model.isTaskDance()){
                if (score >= 85 ){
                    scoreView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(scoreView, View.VISIBLE);
                    scoreView.setText(String.valueOf(score));
                    infoView.setText(completeMinute+"."+completeMinuteDiff+"分钟" + " · " + calorie + "千卡");
                } else {
                    scoreView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(scoreView, View.GONE);
                    infoView.setText(score+"分"+ " · " + completeMinute+"."+completeMinuteDiff+"分钟" + " · " + calorie + "千卡");
                }
            }else {
                if (model.isBattle()){
                    scoreView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(scoreView, View.GONE);
                    infoView.setText(score+"分"+ " · " + completeMinute+"."+completeMinuteDiff+"分钟");
                } else {
                    if ("A".equals(model.grading)||"S".equals(model.grading)){
                        scoreView.setVisibility(View.VISIBLE);
                        VdsAgent.onSetViewVisibility(scoreView, View.VISIBLE);
                        scoreView.setText(model.grading);
                        infoView.setText(score+"分"+ " · " + completeMinute+"."+completeMinuteDiff+"分钟" + " · " + calorie + "千卡");
                    } else{
                        scoreView.setVisibility(View.GONE);
                        VdsAgent.onSetViewVisibility(scoreView, View.GONE);
                        infoView.setText(model.grading+"级 · "+score+"分"+ " · "+ completeMinute+"."+completeMinuteDiff+"分钟" + " · " + calorie + "千卡");
                    }
                }
            }

            // An empty or null name is hidden with INVISIBLE, so the field keeps its space in the
            // row.
            if (TextUtils.isEmpty(model.scheduleName)) {
                scheduleNameView.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(scheduleNameView, View.INVISIBLE);
            } else {
                scheduleNameView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(scheduleNameView, View.VISIBLE);
                scheduleNameView.setText(model.scheduleName);
            }

            if (TextUtils.isEmpty(model.courseName)) {
                courseNameView.setVisibility(View.INVISIBLE);
                VdsAgent.onSetViewVisibility(courseNameView, View.INVISIBLE);
            } else {
                courseNameView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(courseNameView, View.VISIBLE);
                courseNameView.setText(model.courseName);
            }
        }
    }

    @Override
    public int getHeaderLayout(int viewType) {
        // The three layout getters ignore viewType, so every header, every footer and every row
        // each use a single layout.
        return R.layout.layout_exercise_report_list_header;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return R.layout.layout_exercise_report_list_footer;
    }

    @Override
    public int getChildLayout(int viewType) {
        return R.layout.item_train_record;
    }

    public void setOnClickHeaderListener(OnClickHeaderListener listener) {
        mListener = listener;
    }

    /**
     * Empties the shared list in place, including for the caller, and redraws. A null list is left
     * alone and nothing is refreshed.
     */
    public void clear() {
        if (mGroups != null) {
            mGroups.clear();
            notifyDataChanged();
        }
    }

    /**
     * Takes the new list by reference, and null is allowed. It then redraws everything, including
     * headers and the footer.
     */
    public void setGroups(ArrayList<ExerciseReportGroupModel> groups) {
        mGroups = groups;
        notifyDataChanged();
    }

    /**
     * Stores the flag and redraws only the footer, which belongs to the last group. With no
     * groups, nothing is refreshed, and the flag is used at the next footer bind.
     */
    public void setHaveMoreData(boolean haveMore) {
        mHaveMore = haveMore;
        if (mGroups != null && mGroups.size() > 0) {
            int footPosition = mGroups.size() - 1;
            notifyFooterChanged(footPosition);
        }
    }

    /**
     * Callbacks for header taps; a tap does nothing until a listener is set.
     */
    public interface OnClickHeaderListener {

        void onClickMonth();

        void onClickReadAll();
    }
}
