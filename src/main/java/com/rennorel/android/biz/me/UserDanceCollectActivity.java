/*
 * Shows the dance courses a given user has collected, as a vertical list. The static start method
 * passes the user id as an Intent extra. initView binds the list and empty-state views and creates
 * the loading helper. initData then reads the id and, only for a positive id, asks BizRequest for
 * that user's collected dances. A good response fills the RecyclerView through a
 * UserPersonalCourseListAdapter, while a failure or a rejected payload reveals the empty layout;
 * the loading dialog is shown around the request and released in onDestroy.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.content.Intent;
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
 * 用户收藏的舞蹈
 */
public class UserDanceCollectActivity extends BaseActivity {

    /**
     * Holds the list from the last accepted response; it is handed to the adapter as is.
     */
    private List<CourseModel> mCourseModelList;
    private RecyclerView rvCollect;
    private LinearLayout llEmpty;
    private LoadingHelper loadingHelper;
    private static final String TAG = "UserDanceCollectActivity";


    /**
     * Stays 0 until initData reads the extra; 0 or a negative value means no request is made.
     */
    private int mUserId;

    /**
     * The extra key "userId" here must match the key initData reads back.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserDanceCollectActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }


    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        initTitleBar();
        titleBarView.setCenterText("收藏舞蹈");
        rvCollect = findViewById(R.id.rv_user_dance_collect);
        llEmpty = findViewById(R.id.ll_user_dance_empty);
        loadingHelper = new LoadingHelper();
    }

    @Override
    public void initData() {
        super.initData();
        if (getIntent() != null) {
            // A missing extra yields the default 0, which leads to the empty state below.
            mUserId = getIntent().getIntExtra("userId", 0);
        }

        AliLogManager.loge(TAG, "mUserId == " + mUserId);

        // Example: an id of 0 or -3 skips the network call and shows the empty layout straight
        // away.
        if(mUserId > 0) {
            fetchData();
        } else {
            showEmptyState();
        }

    }

    private void fetchData() {
        showLoading();
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("userId", String.valueOf(mUserId));
        // Both callbacks hide the loading dialog first, so it is gone before the list or the empty
        // layout appears.
        BizRequest.getInstance().getUserDanceCollect(map, new RequestListener<BaseModel<UserPersonalModel>>() {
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
        // A null body, or a collected list that ObjectHelper.isIllegal rejects, ends here and
        // leaves the previous list in place.
        if (ObjectHelper.isIllegal(data) || ObjectHelper.isIllegal(data.collectedDanceList)) {
            showEmptyState();
            return;
        }

        mCourseModelList = data.collectedDanceList;
        AliLogManager.loge(TAG, "mCourseModelList == " + (mCourseModelList == null));

        // Hides the empty layout in case an earlier state had shown it.
        llEmpty.setVisibility(View.GONE);

        rvCollect.setLayoutManager(new LinearLayoutManager(this));
        // A new layout manager and a new adapter are built on each accepted response instead of
        // updating an existing adapter.
        UserPersonalCourseListAdapter adapter = new UserPersonalCourseListAdapter(UserDanceCollectActivity.this, mCourseModelList);
        // Tapping an item opens the course detail screen for that course id, with 4 passed through
        // as the third argument.
        adapter.setItemLister(courseId -> YSJDCourseDetailActivity.start(UserDanceCollectActivity.this, courseId, 4)
        );
        rvCollect.setAdapter(adapter);
    }

    private void showEmptyState() {
        llEmpty.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // The isShowing check stops a second call from stacking another dialog.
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
        // Dismisses any dialog still open and drops the reference, so a later hideLoading finds
        // null and does nothing.
        if (loadingHelper != null) {
            loadingHelper.dismiss();
            loadingHelper = null;
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_dance_collect;
    }
}
