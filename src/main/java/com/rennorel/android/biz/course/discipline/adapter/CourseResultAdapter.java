/*
 * Binds each MotionReportModel in the list to one row of the course report, formatting the text
 * from string resources on the adapter's context.
 */
package com.rennorel.android.biz.course.discipline.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.components.exercise.MotionReportModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ObjectHelper;

import java.util.List;

/**
 * 课程报告的动作列表：动作名、得分、消耗千卡，以及计次（浮层触碰）或坚持秒数
 */
public class CourseResultAdapter extends BaseRVAdapter<MotionReportModel> {

    public CourseResultAdapter(Context context, List<MotionReportModel> motionReports) {
        super(context, motionReports);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_course_result_motion;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        final MotionReportModel model = mDataList.get(position);
        // A model that ObjectHelper rejects leaves the row's views untouched.
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        TextView tvName = holder.getView(R.id.tv_item_course_result_name);
        TextView tvScore = holder.getView(R.id.tv_item_course_result_score);
        TextView tvKcal = holder.getView(R.id.tv_item_course_result_kcal);
        TextView tvCount = holder.getView(R.id.tv_item_course_result_count);

        // A null name shows as empty, and surrounding spaces are trimmed.
        tvName.setText(model.motionName == null ? "" : model.motionName.trim());
        // The score is rounded to the nearest whole number: 86.5 shows 87 and 86.4 shows 86.
        tvScore.setText(String.valueOf((int) Math.round(model.motionScore)));
        tvKcal.setText(mContext.getString(R.string.course_result_item_kcal, model.caloriesConsumed));
        // A positive realHoldingTime selects the holding text, with seconds truncated by the int
        // cast (12.9 shows 12). Zero or a negative value falls back to the counterFloaterTouch
        // count.
        if (model.realHoldingTime > 0) {
            tvCount.setText(mContext.getString(R.string.course_result_item_holding, (int) model.realHoldingTime));
        } else {
            tvCount.setText(mContext.getString(R.string.course_result_item_count, model.counterFloaterTouch));
        }
    }
}
