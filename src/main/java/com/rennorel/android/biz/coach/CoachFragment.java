/*
 * Shows the experience course list in a two-column grid and reloads it from the server whenever
 * the fragment resumes while visible. courseList is owned here and handed to ExperienceAdapter by
 * reference, so fetchData refills that same list and then notifies the adapter. The empty view is
 * toggled from the list size after each successful response.
 */
package com.rennorel.android.biz.coach;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "私教课"页签（问卷关闭、slim plan 策略为 3 时出现）：体验课列表，点击按课程类型进入对应页面
 * （见 ExperienceAdapter）。每次回到页签时刷新。
 */
public class CoachFragment extends BaseFragment {

    private static final String TAG = CoachFragment.class.getSimpleName();

    /**
     * The same instance the adapter holds; it has to be changed in place with clear and addAll,
     * not reassigned.
     */
    private final List<CourseModel> courseList = new ArrayList<>();
    private ExperienceAdapter adapter;
    private View vEmpty;

    @Override
    public int getRootLayout() {
        return R.layout.fragment_coach;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);
        vEmpty = rootView.findViewById(R.id.tv_coach_experience_empty);
        RecyclerView rvExperience = rootView.findViewById(R.id.rv_coach_experience);
        rvExperience.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new ExperienceAdapter(getContext(), courseList);
        rvExperience.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips the request, so this path does not refresh a tab that stays
        // hidden.
        if (!isHidden()) {
            fetchData();
        }
    }

    private void fetchData() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Asks only for experience courses.
        params.put("isExperience", String.valueOf(true));
        BizRequest.getInstance().fetchCourseList(params, new RequestListener<BaseModel<List<CourseModel>>>() {
            @Override
            public void onResponse(BaseModel<List<CourseModel>> response) {
                // The response can arrive after the view is gone; the adapter and vEmpty are then
                // left alone.
                if (getView() == null) {
                    return;
                }
                // The list is cleared before the validity check, so an invalid response empties it
                // and shows the empty view.
                courseList.clear();
                if (!response.isIllegal() && !ObjectHelper.isIllegal(response.data)) {
                    courseList.addAll(response.data);
                }
                adapter.notifyDataSetChanged();
                vEmpty.setVisibility(courseList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Throwable throwable) {
                AliLogManager.loge(TAG, "fetchCourseList onFailure " + throwable);
            }
        });
    }
}
