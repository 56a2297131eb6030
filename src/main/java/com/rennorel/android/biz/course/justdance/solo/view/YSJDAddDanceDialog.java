/*
 * Shows a dialog listing the user's own dance menus (menu type 2) and a button for creating a new
 * menu. The list comes from setDanceMenuList when it was given a non-empty list, otherwise from a
 * fetchDanceMenuList request. The course id is passed to the list adapter. When the adapter
 * reports a result, the dialog closes, after a one-time over-an-hour warning when the result is
 * true. setCourseId and setDanceMenuList must be called before the view is built, because initView
 * and showContent read them then.
 */
package com.rennorel.android.biz.course.justdance.solo.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDDanceMenuListAdapter;
import com.rennorel.android.biz.course.model.DanceMenuListModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.AnimDialogFragment;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.Map;

public class YSJDAddDanceDialog extends AnimDialogFragment {
    private TextView tvAddMenu;
    private RecyclerView rlMenuList;
    public List<DanceMenuModel> mDanceMenuList;
    private int mCourseId;
    /**
     * Sent as danceMenuType so the request asks only for menus of this type.
     */
    private static final int MENU_TYPE_USER_CREAT = 2;


    @Override
    protected int getRootLayout() {
        return R.layout.layout_add_dance_dialog;
    }

    @Override
    protected void initView(View rootView) {
        tvAddMenu = rootView.findViewById(R.id.tv_add_menu);
        tvAddMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                detailCreateMenu();
            }
        });
        rlMenuList = rootView.findViewById(R.id.rv_menu_list);
        // A preset non-empty list skips the request; a null or empty one triggers a fetch.
        if(mDanceMenuList == null || mDanceMenuList.isEmpty()){
            fetchData();
        }else{
            showContent(mDanceMenuList);
        }
    }

    private void fetchData() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("danceMenuType", String.valueOf(MENU_TYPE_USER_CREAT));
        BizRequest.getInstance().fetchDanceMenuList(params, new RequestListener<BaseModel<DanceMenuListModel>>() {
            @Override
            public void onResponse(BaseModel<DanceMenuListModel> response) {
                // An illegal response or missing data leaves the list unset, and onFailure does
                // nothing, so in both cases the dialog shows no items.
                if (ObjectHelper.isIllegal(response) || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                showContent(response.data.danceMenuList);
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    private void showContent(List<DanceMenuModel> data){
        YSJDDanceMenuListAdapter adapter = new YSJDDanceMenuListAdapter(getActivity(), data);
        // The course id is read here, so calling setCourseId after this point does not reach the
        // adapter.
        adapter.setCourseId(mCourseId);
        adapter.setResponseListener(new YSJDDanceMenuListAdapter.ResponseListener() {
            @Override
            public void response(boolean result) {
                // The stored flag defaults to true, so the warning keeps appearing until the user
                // confirms it once; a false result, or a cleared flag, closes the dialog without
                // it.
                if(result && SPManager.getInstance().getBoolean(getContext(), "ysjd_course_detail_over_an_hour_dialog", true)){
                    AlertManager.show(getChildFragmentManager(), "运动要适当哦，这个舞单总时长已经超过1小时啦", true, new AlertManager.AlertListener() {
                        @Override
                        public void onPositive() {
                            // Confirming turns the warning off for later and closes the dialog;
                            // onNegative does nothing, so this dialog stays open.
                            SPManager.getInstance().putBoolean(getContext(), "ysjd_course_detail_over_an_hour_dialog", false);
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }else{
                    dismissAllowingStateLoss();
                }
            }
        });
        rlMenuList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rlMenuList.setAdapter(adapter);
    }

    public void setCourseId(int mCourseId) {
        this.mCourseId = mCourseId;
    }

    public void setDanceMenuList(List<DanceMenuModel> list){
        mDanceMenuList = list;
    }

    private void detailCreateMenu() {
        // The event is posted first, then the dialog closes; dismissAllowingStateLoss still works
        // after the fragment's state has been saved.
        EventBusManager.post(new EventBusEvents.YSJDDeatilCreateMenu());
        dismissAllowingStateLoss();
    }
}
