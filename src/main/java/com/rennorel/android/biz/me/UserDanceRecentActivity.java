/*
 * Lists the courses recently danced, using the same flow as the collected-dances screen but with
 * no user id. initData always sends a request built only from the common fields of
 * BizCommonFieldMap. While the request runs, the loading dialog is shown. The response fills a
 * RecyclerView through UserPersonalCourseListAdapter, and a failure or a rejected payload shows
 * the empty layout instead.
 */
package com.rennorel.android.biz.me;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.me.adapter.UserPersonalCourseListAdapter;
import com.rennorel.android.biz.me.model.UserPersonalModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.List;
import java.util.Map;

/**
 *用户最近已跳舞
 */
public class UserDanceRecentActivity extends BaseActivity {

    private List<CourseModel> mCourseModelList;
    private RecyclerView rvCollect;
    private LinearLayout llEmpty;

    private LoadingHelper loadingHelper;
    private static final String TAG = "UserDanceRecentActivity";
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        initTitleBar();
        titleBarView.setCenterText("最近跳过");
        // Uses the same view ids as the collected-dances screen, so activity_user_dance_recent
        // must define rv_user_dance_collect and ll_user_dance_empty.
        rvCollect = findViewById(R.id.rv_user_dance_collect);
        llEmpty = findViewById(R.id.ll_user_dance_empty);
        loadingHelper = new LoadingHelper();



    }

    @Override
    public void initData() {
        super.initData();
        // Runs on every initData with no precondition, since there is no id to check.
        fetchData();


    }

    private void fetchData() {
        showLoading();
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        // hideLoading runs first in both callbacks, so the dialog is gone before the list or the
        // empty state appears.
        BizRequest.getInstance().getUserDanceRecent(map, new RequestListener<BaseModel<UserPersonalModel>>() {
            @Override
            public void onResponse(BaseModel<UserPersonalModel> model) {
                hideLoading();
                showContent(model.data);
            }

            @Override
            public void onFailure(Throwable th) {
                hideLoading();
                showEmptyState();
            }
        });
    }

    private void showContent(UserPersonalModel data) {
        // A null body, or a recent list flagged by ObjectHelper.isIllegal, shows the empty layout
        // and keeps whatever list was there before.
        if (ObjectHelper.isIllegal(data) || ObjectHelper.isIllegal(data.recentDanceList)) {
            showEmptyState();
            return;
        }

        mCourseModelList = data.recentDanceList;
        AliLogManager.loge(TAG, "mCourseModelList == null ? " + (mCourseModelList == null));

        // Hides the empty layout in case a previous failure had shown it.
        llEmpty.setVisibility(View.GONE);

        rvCollect.setLayoutManager(new LinearLayoutManager(this));
        // A fresh layout manager and adapter are built on each accepted response.
        UserPersonalCourseListAdapter adapter = new UserPersonalCourseListAdapter(UserDanceRecentActivity.this, mCourseModelList);
        // Items open the course detail page with the same third argument, 4, as the collected
        // list.
        adapter.setItemLister(courseId -> YSJDCourseDetailActivity.start(UserDanceRecentActivity.this, courseId, 4)
        );
        rvCollect.setAdapter(adapter);
    }

    private void showEmptyState() {
        llEmpty.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // The isShowing check prevents a second dialog from stacking on the first.
        if (loadingHelper != null && !loadingHelper.isShowing()) {
            loadingHelper.show(getSupportFragmentManager(), true);
        }
    }

    private void hideLoading() {
        if(loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadingHelper != null) {
            // Dismissing and clearing the reference turns a late hideLoading into a no-op.
            loadingHelper.dismiss();
            loadingHelper = null;
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_dance_recent;
    }
}
