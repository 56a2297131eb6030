/*
 * Centred dialog that lists FeedbackInfo items in a vertical RecyclerView. It closes itself when
 * the close icon is tapped or when the adapter's CaseListener reports exit. setFeedbackInfoList
 * must be called before initView runs, because the list reference is handed to YSJDFeedbackAdapter
 * only there. Replacing the field later does not reach an adapter that already exists.
 * isCancelableOutside returns false.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDFeedbackAdapter;
import com.rennorel.android.common.FeedbackInfo;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

public class CollectFeedbackDialog extends AnimDialogFragment {
    private List<FeedbackInfo> feedbackInfoList;

    @Override
    protected void initView(View view) {
        RecyclerView rvCaseList = view.findViewById(R.id.rv_cause_list);
        ImageView ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                // The click is reported to the GrowingIO agent before the dialog is dismissed.
                VdsAgent.onClick(this, v);
                // dismissAllowingStateLoss lets the dialog close even after the host has saved its
                // instance state.
                dismissAllowingStateLoss();
            }

        });
        // The adapter receives whatever list the field holds at this moment, which is null if the
        // setter was never called.
        YSJDFeedbackAdapter adapter = new YSJDFeedbackAdapter(getActivity(), feedbackInfoList);
        adapter.setCaseListener(new YSJDFeedbackAdapter.CaseListener() {
            @Override
            public void exit() {
                // An exit reported by the adapter closes the dialog the same way the close icon
                // does.
                dismissAllowingStateLoss();
            }
        });
        rvCaseList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvCaseList.setAdapter(adapter);
    }

    public void setFeedbackInfoList(List<FeedbackInfo> feedbackInfoList) {
        this.feedbackInfoList = feedbackInfoList;
    }

    @Override
    protected int getRootLayout() {
        return R.layout.fragment_collect_feedback;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    protected boolean isCancelableOutside() {
        return false;
    }
}
