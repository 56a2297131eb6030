/*
 * Shows the demo page of the accompany course: the layout is chosen by a page mode passed in the
 * arguments, and the floater targets come from the current motion of YSBSCourseService. Touched
 * floaters are highlighted with a sound. There is no video, countdown or audio hint here;
 * release() only finishes the host activity.
 */
package com.rennorel.android.biz.course.page.motion;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.model.RangeModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.FloaterEffectPlayer;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 伴动场景课程演示界面
 */
public class YSBSMotionFragment extends BaseMotionFragment {
    private static final String TAG = "YSBSMotionFragment";

    private View parentView;

    private static final String KEY_PAGE_MODE = "motion_page_mode";
    /**
     * Read from the arguments in onCreateView before inflation; 1 selects the alternate layout and
     * any other value the default layout.
     */
    private int mPageMode = 0;

    public static YSBSMotionFragment newInstance(int pageMode) {
        YSBSMotionFragment motionFragment = new YSBSMotionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PAGE_MODE, pageMode);
        motionFragment.setArguments(bundle);
        return motionFragment;
    }

    private List<RangeModel> rangeList;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private int getLayoutId() {
        // page mode 1 uses the layout without TV
        return mPageMode == 1 ? R.layout.fragment_accompany_motion_jd_without_tv_mode : R.layout.fragment_accompany_motion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Without arguments the mode falls back to 0, the default layout. It must be set before
        // getLayoutId() is called.
        mPageMode = bundle != null ? bundle.getInt(KEY_PAGE_MODE) : 0;
        parentView = inflater.inflate(getLayoutId(), container, false);
        floaterView = parentView.findViewById(R.id.v_floater);
        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The skeleton is marked as accompany mode and hidden on this page.
        skeletonView.setAccompany(true);
        skeletonView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The motion must be read before showContent, which does nothing when it is missing.
        motionModel = YSBSCourseService.getInstance().currentMotion();

        showContent();
    }

    public void showContent() {
        if (ObjectHelper.isIllegal(motionModel)) {
            return;
        }
        if (!ObjectHelper.isIllegal(motionModel.floaterList)) {
            rangeList = new ArrayList<>();
            for (MotionModel.FloaterModel floaterModel : motionModel.floaterList) {
                if (ObjectHelper.isIllegal(floaterModel)) {
                    continue;
                }
                rangeList.add(floaterModel.positionRange);
            }
            // The 500 ms delay lets layout run, so floaterView.getWidth() has a measured value;
            // UIHandler then runs setList through its own post.
            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    UIHandler.post( new Runnable() {
                        @Override
                        public void run() {
                            floaterView.setList(rangeList, floaterView.getWidth());
                        }
                    });
                }
            }, 500);
        }

    }


    /**
     * No countdown or player exists here, so release only finishes the host activity.
     */
    @Override
    public void release() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.FloaterTouchedEvent event) {
        LogHelper.i(TAG, "FloaterTouchedEvent");
        FloaterEffectPlayer.getInstance().startByRaw(getActivity(), R.raw.ysca_audio_ding);
        // The rangeId matches one of the ranges passed to setList in showContent.
        floaterView.touchFloater(event.model.positionRange.rangeId);

    }
}
