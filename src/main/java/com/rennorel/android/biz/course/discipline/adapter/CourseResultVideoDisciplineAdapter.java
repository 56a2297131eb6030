/*
 * Binds each MotionReportModel to a row showing the motion name, trimmed, and its completion time
 * as formatted by DateHelper.transform.
 */
package com.rennorel.android.biz.course.discipline.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.components.exercise.MotionReportModel;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.List;

public class CourseResultVideoDisciplineAdapter extends BaseRVAdapter<MotionReportModel> {

    public CourseResultVideoDisciplineAdapter(Context context, List<MotionReportModel> motionReports) {
        super(context, motionReports);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_course_result_video_discipline_motion;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        final MotionReportModel model = mDataList.get(position);
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        TextView tvMotionName = (TextView) holder.getView(R.id.tv_item_course_result_name);
        TextView tvPieceTime = (TextView) holder.getView(R.id.tv_item_course_result_time);

        // Logs every bound motion name through AliLogManager's error-level logger.
        AliLogManager.loge("CourseResultVideoDisciplineAdapter", "motionName: "+model.motionName);
        // A null name leaves the TextView's existing text in place; trim strips leading and
        // trailing whitespace.
        if (model.motionName != null) {
            tvMotionName.setText(model.motionName.trim());
        }

        tvPieceTime.setText(DateHelper.transform(model.motionCompleteTime));
    }

}
