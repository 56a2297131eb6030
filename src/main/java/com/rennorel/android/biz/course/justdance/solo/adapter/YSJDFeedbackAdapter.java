/*
 * Shows feedback reasons from FeedbackInfo.caseText. Tapping one sends a GrowingIO event with the
 * reason as extraInfo, shows the closing toast and calls CaseListener.exit. The event name depends
 * on whether YSBSCourseService reports dancing without a TV.
 */
package com.rennorel.android.biz.course.justdance.solo.adapter;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.common.FeedbackInfo;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;

import java.util.List;

import org.json.JSONObject;

public class YSJDFeedbackAdapter extends BaseRVAdapter {

    private CaseListener caseListener;

    public YSJDFeedbackAdapter(Context context, List list) {
        super(context, list);
    }

    @Override
    public int getItemLayout() {
        return R.layout.item_ysjd_feedback_case;
    }

    @Override
    public void onBindBaseViewHolder(@NonNull BaseViewHolder holder, int position) {
        // The cast requires FeedbackInfo elements; unlike the other adapters, there is no check
        // for an illegal model here.
        final FeedbackInfo model = (FeedbackInfo) mDataList.get(position);
        RelativeLayout rlItem = (RelativeLayout) holder.getView(R.id.rl_item);
        TextView tvCase = (TextView) holder.getView(R.id.tv_case);
        tvCase.setText(model.caseText);

        rlItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Building the JSON and tracking sit inside try, so an exception there is only
                // printed and the toast and exit still run.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("extraInfo", model.caseText);
                    if (YSBSCourseService.getInstance().isJustDanceWithoutTV()) {//当前在无镜跳舞
                        GIOManager.track("client_phonedance_quitreason_reasonbtn_ck", jsonObject);
                    } else {
                        GIOManager.track("client_screenmirror_quitreason_reasonbtn_ck", jsonObject);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ToastManager.show(mContext, mContext.getString(R.string.feedback_close_toast));
                // Called without a null check, so setCaseListener must be called before any row
                // can be tapped.
                caseListener.exit();
            }
        });
    }


    public void setCaseListener(CaseListener listener) {
        caseListener = listener;
    }

    public interface CaseListener {
        void exit();
    }
}
