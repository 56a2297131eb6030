/*
 * Shows the current dance of an online battle room and lets the room owner pick another. The
 * caller sets the course list and a ReplaceDanceListener before the view is built. initView takes
 * the current course from YSLNCourseService, shows its cover and title, and fills a horizontal
 * list whose taps update the header and notify the listener. Users who are not the room owner see
 * only the header. The play icon opens the preview video of whichever course is current,
 * changeCurrentDance updates the header from outside, and the two lookup methods find a course by
 * id in the list.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.coach.VideoDetailActivity;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.BaseRVAdapter;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;
import java.util.Objects;

/**
 * 更换舞蹈页面
 */

public class YSLNReplaceDanceFragment extends BaseFragment {

    private static final String TAG = YSLNReplaceDanceFragment.class.getSimpleName();

    private ImageView ivDanceCover;

    private RecyclerView rvReplaceDance;

    private ReplaceDanceListener mReplaceListener;

    private List<CourseModel> courseModelList;

    private YSLNReplaceDanceRVAdapter mAdapter;

    private ImageView ivPlay;

    private TextView tvDanceTitle;

    /**
     * Course shown in the header; it is set from the service, a list tap or changeCurrentDance,
     * and is read by the play button.
     */
    private CourseModel curCourseModel;

    /**
     * Index passed to the adapter as the selected entry; -1 when the current course is not in the
     * list.
     */
    private int curSelectedPosition = 0;

    public static YSLNReplaceDanceFragment newInstance() {
        return new YSLNReplaceDanceFragment();
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysln_replace_dance;
    }

    @Override
    public void initView(@NonNull View rootView, @Nullable Bundle savedInstanceState) {
        super.initView(rootView, savedInstanceState);

        ivDanceCover = rootView.findViewById(R.id.iv_ysln_dance_cover);
        rvReplaceDance = rootView.findViewById(R.id.rv_ysln_replace_dance);
        ivPlay = rootView.findViewById(R.id.iv_play_video_icon);
        tvDanceTitle = rootView.findViewById(R.id.tv_ysln_dance_title);

        // With a null or empty list, the header and the dance list are left as the layout defines
        // them.
        if (courseModelList != null && !courseModelList.isEmpty()) {
            curCourseModel = YSLNCourseService.getInstance().currentCourse();
            if (curCourseModel == null) {
                // With no current course in the service, the first list entry is selected and
                // shown.
                curSelectedPosition = 0;
            } else {
                // A current course that is not in the list stays shown, with no entry selected.
                curSelectedPosition = getCourseModelIndexById(curCourseModel.courseId);
            }
            if (curSelectedPosition != -1) {
                curCourseModel = courseModelList.get(curSelectedPosition);
            }
            // Cover and title are both set only when the course has an image url; without one, the
            // header keeps its layout defaults.
            if (curCourseModel.image != null && !TextUtils.isEmpty(curCourseModel.image.url)) {
                ImageManager.loadCircle(Objects.requireNonNull(getActivity()), curCourseModel.image.url,
                        ivDanceCover, R.drawable.ysca_holder_catagory);
                tvDanceTitle.setText(curCourseModel.courseName);
            }
            //是房主可以更换，不是房主不可以
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            rvReplaceDance.setLayoutManager(linearLayoutManager);
            mAdapter = new YSLNReplaceDanceRVAdapter(getActivity(), courseModelList);
            mAdapter.setSelectedPosition(curSelectedPosition);
            mAdapter.setOnItemClick(new BaseRVAdapter.OnItemClick() {
                @Override
                public void onClick(int pos) {
                    // The tapped course becomes current even when no listener is set, so the play
                    // button then uses it; the header and listener are updated only when a
                    // listener exists.
                    curCourseModel = courseModelList.get(pos);
                    if (curCourseModel != null && mReplaceListener != null) {
                        if (curCourseModel.image != null && !TextUtils.isEmpty(curCourseModel.image.url)) {
                            ImageManager.loadCircle(Objects.requireNonNull(getActivity()), curCourseModel.image.url,
                                    ivDanceCover, R.drawable.ysca_holder_catagory);
                        }
                        // Unlike initView, the title is set here even when the course has no
                        // image.
                        tvDanceTitle.setText(curCourseModel.courseName);
                        mReplaceListener.onReplace(curCourseModel);
                    }
                }
            });
            rvReplaceDance.setAdapter(mAdapter);
            // Made visible here for everyone; the owner check below hides it again for users who
            // are not the room owner.
            rvReplaceDance.setVisibility(View.VISIBLE);
            VdsAgent.onSetViewVisibility(rvReplaceDance, View.VISIBLE);
            LogHelper.i(TAG, "YSLNCourseService.getInstance().isRoomOwner() : " + YSLNCourseService.getInstance()
                    .isRoomOwner() + " courseModelList : " + courseModelList.size());
        }
        LogHelper.i(TAG, "YSLNCourseService.getInstance().isRoomOwner() : " + YSLNCourseService.getInstance()
                .isRoomOwner());


        // Runs whether or not the list was set, so users who are not the room owner never see the
        // dance list.
        if (!YSLNCourseService.getInstance().isRoomOwner()) {
            rvReplaceDance.setVisibility(View.GONE);
            VdsAgent.onSetViewVisibility(rvReplaceDance, View.GONE);
        }

        ivPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Opens the preview only when the current course has a non-empty video url;
                // otherwise the tap does nothing.
                if (curCourseModel != null && curCourseModel.coursePreviewVideo != null && !TextUtils.isEmpty
                        (curCourseModel.coursePreviewVideo.url)) {
                    VideoDetailActivity.start(getContext(), curCourseModel.coursePreviewVideo.url);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Must be called before the view is built, since initView reads the list only once.
     */
    public void setCourseModelList(List<CourseModel> courseModelList) {
        this.courseModelList = courseModelList;
    }

    public void setReplaceDanceListener(ReplaceDanceListener replaceListener) {
        mReplaceListener = replaceListener;
    }

    /**
     * Stores the course even when its image is missing, so the play button uses it. Cover and
     * title change only when ObjectHelper.isIllegal returns false for both the course and its
     * image and the url is non-empty. The list selection is not changed, and the header views must
     * already exist.
     */
    public void changeCurrentDance(CourseModel courseModel) {
        curCourseModel = courseModel;
        LogHelper.i(YSLNReplaceDanceFragment.class.getSimpleName(), "changeCurrentDance()");
        if (!ObjectHelper.isIllegal(curCourseModel) && !ObjectHelper.isIllegal(curCourseModel.image) && !TextUtils
                .isEmpty(curCourseModel.image.url)) {
            LogHelper.i(YSLNReplaceDanceFragment.class.getSimpleName(), curCourseModel.image.url);
            ImageManager.loadCircle(Objects.requireNonNull(getActivity()), curCourseModel.image.url,
                    ivDanceCover, R.drawable.ysca_holder_catagory);
            tvDanceTitle.setText(curCourseModel.courseName);
        }
    }

    /**
     * Scans the list in order and returns the first match. Null entries and ids of 0 or below are
     * skipped, so a courseId of 0 or less always gives null. The list must be set first.
     */
    public CourseModel getCourseModelById(int courseId) {
        for (CourseModel courseModel : courseModelList) {
            if(courseModel == null) {
                continue;
            }
            if (courseModel.courseId <= 0) {
                continue;
            }
            if (courseId == courseModel.courseId) {
                return courseModel;
            }
        }
        return null;
    }

    /**
     * Same rules as getCourseModelById, but returns the index, or -1 when nothing matches; for ids
     * [0, 12, 12], a lookup of 12 gives 1.
     */
    public int getCourseModelIndexById(int courseId) {
        for (int i = 0; i < courseModelList.size(); i++) {
            if(courseModelList.get(i) == null) {
                continue;
            }
            if (courseModelList.get(i).courseId <= 0) {
                continue;
            }
            if (courseId == courseModelList.get(i).courseId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called with the tapped course after the header has been updated.
     */
    public interface ReplaceDanceListener {
        void onReplace(CourseModel courseModel);
    }
}
