/*
 * Runs the positioning step for the accompany course, driven by YSBSCourseService. A page mode
 * stored in the arguments picks the layout, the overlay views are switched to accompany mode, and
 * the skeleton starts hidden. With a valid model the unlocked image is loaded at start, and no
 * audio plays. Skeleton, rectangle and positioning events drive the fail and success states, and
 * the finished countdown reports coverLocateDidSuccess and blocks later success events.
 */
package com.rennorel.android.biz.course.page.position;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.controller.PositionUIController;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.RectView;
import com.rennorel.android.biz.course.view.SimpleCountDownView;
import com.rennorel.android.biz.course.view.SkeletonView;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;

import org.greenrobot.eventbus.Subscribe;

public class YSBSPositionFragment extends Fragment {

    /**
     * Argument key written by newInstance and read back in onCreateView.
     */
    private static final String KEY_PAGE_MODE = "position_page_mode";
    private static final String TAG = "YSBSPositionFragment";

    private View parentView;
    private TextView tvTips;
    private SkeletonView skeletonView;
    private ImageView ivPosition;
    private SimpleCountDownView simpleCountDownView;
    private RectView rectView;
    private RectView rectViewUser;
    /**
     * Becomes true when the countdown finishes and is never reset here; afterwards
     * doPositionSuccess returns early.
     */
    private boolean isDoingUserPositionIsLocated = false;
    private PositionUIController positionUIController;
    private MotionModel model;
    /**
     * Countdown length: 3 until a PositionEngineEvent with dynamic lock off sets it to 5, which
     * then stays.
     */
    private int countDown = 3;

    /**
     * Stays 0 until onCreateView reads the arguments, which must happen before getLayoutId uses
     * it.
     */
    private int mPageMode = 0;


    /**
     * The page mode goes into the arguments bundle so that Android keeps it when the fragment is
     * recreated.
     */
    public static YSBSPositionFragment newInstance(int pageMode) {
        YSBSPositionFragment fragment = new YSBSPositionFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_MODE, pageMode);
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; events may therefore arrive while views or the
        // model are still unset.
        EventBusManager.register(this);
        positionUIController = new PositionUIController();
        positionUIController.onCreate();
    }


    /**
     * Mode 1 selects the jd_without_tv_mode layout; any other value, including the 0 used when
     * arguments are missing, gets the default layout.
     */
    private int getLayoutId() {
        int resId;
        switch (mPageMode) {
            case 1:
                resId = R.layout.fragment_accompany_position_jd_without_tv_mode;
                break;
            default:
                resId = R.layout.fragment_accompany_position;
                break;
        }
        return resId;

    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must come before inflation because getLayoutId reads mPageMode.
        mPageMode = getArguments() != null ? getArguments().getInt(KEY_PAGE_MODE) : 0;
        this.parentView = inflater.inflate(getLayoutId(), container, false);

        // Both layouts need these ids: onViewCreated calls the rectangle and skeleton views
        // without null checks.
        tvTips = parentView.findViewById(R.id.tv_position_tips);
        skeletonView = parentView.findViewById(R.id.skeletonView);
        ivPosition = parentView.findViewById(R.id.iv_position);
        simpleCountDownView = parentView.findViewById(R.id.cdv);
        rectView = parentView.findViewById(R.id.rectView);
        rectViewUser = parentView.findViewById(R.id.rectView_user);
        return parentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rectView.setAccompany(true);
        rectViewUser.setAccompany(true);
        skeletonView.setAccompany(true);
        // Stays hidden until a fail event shows it; a success event hides it again.
        skeletonView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read after the views exist so showContent can load into ivPosition; an illegal model
        // leaves the image empty.
        model = YSBSCourseService.getInstance().currentMotion();
        if (positionUIController != null) {
            positionUIController.setMotionModel(model);
        }



        showContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);

        if (positionUIController != null) {
            positionUIController.onDestroy();
        }
    }

    public void release() {

        LogHelper.i(TAG, "finish");
    }


    public void showContent() {

        if (ObjectHelper.isIllegal(model)) {
            return;
        }


        // Loaded whatever the mask layer's dynamic-lock flag is.
        ImageManager.loadFitCenter(this, model.getUnlockedImgUrl(), ivPosition);
    }

    @Subscribe
    public void onEvent(final EventBusEvents.OriginalSkeletonModelEvent event) {

        // A null model drops the event before anything is posted.
        if (event.model == null) {
            return;
        }

        // In release builds the return skips only the user rectangle; the skeleton has already
        // been redrawn.
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (skeletonView != null) {
                    if (event.model.joints != null) {
                        for (OriginalSkeletonJointModel Model : event.model.joints) {
                            if (Model == null) {
                                continue;
                            }
                            LogHelper.i(TAG, "joint x " + Model.x + " y " + Model.y + " type " + Model.type);
                        }
                    }
                    skeletonView.update(event.model);
                }

                if (rectViewUser != null) {
                    if (!AppManager.isDebug()) {
                        return;
                    }
                    rectViewUser.update(event.userRect);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final EventBusEvents.StandardRectEvent event) {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null rectView simply skips drawing.
                if (rectView != null) {
                    rectView.update(event.rectF);
                }
            }
        });
    }


    @Subscribe
    public void onEvent(EventBusEvents.PositionEngineEvent event) {
        // With dynamic lock off, the tip is posted to the UI thread. Success then follows with a
        // 5-second countdown.
        if (!event.enableDynamicLock) {
            countDown = 5;
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(tvTips != null){
                        tvTips.setText("5秒后开始动作");
                    }
                }
            });
            // doPositionSuccess sets no text, so the tip posted above is the only text change on
            // this path; with lock on, nothing here changes the tips text.
            doPositionSuccess();
        } else {

            // Example: lock on with success true starts the success state with a 3-second count
            // unless an earlier lock-off event already set 5.
            if (event.success) {
                doPositionSuccess();
            } else {
                doPositionFail();
            }
        }

    }

    /**
     * Fail state: unlocked image, countdown hidden and stopped, skeleton shown. It leaves the tips
     * text alone and does not check isDoingUserPositionIsLocated.
     */
    private void doPositionFail() {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }

                // Without a model, only the image load is skipped.
                if (model != null) {
                    ImageManager.load(getActivity(), model.getUnlockedImgUrl(), ivPosition);
                }

                if (simpleCountDownView != null) {
                    simpleCountDownView.setVisibility(View.GONE);
                    simpleCountDownView.stopCountDownTimer();
                }


                if (skeletonView != null) {
                    skeletonView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Guards on activity, model and the finished flag, but uses simpleCountDownView without a null
     * check, so the layout must provide it.
     */
    private void doPositionSuccess() {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                LogHelper.i(TAG, "PositionEngineEvent run");

                if (getActivity() == null) {
                    return;
                }

                if (model == null) {
                    return;
                }


                if (isDoingUserPositionIsLocated) {
                    return;
                }


                ImageManager.load(getActivity(), model.getLockedImgUrl(), ivPosition);

                simpleCountDownView.setVisibility(View.VISIBLE);

                // Only starts when not already running, so repeated success events keep a single
                // countdown.
                if (!simpleCountDownView.isRunning()) {
                    simpleCountDownView.startCountDown(countDown);
                    simpleCountDownView.setListener(new SimpleCountDownView.OnSimpleCountdownListener() {

                        @Override
                        public void onFinish() {
                            // Set before reporting to YSBSCourseService so later success runnables
                            // return early.
                            isDoingUserPositionIsLocated = true;
                            simpleCountDownView.stopCountDownTimer();
                            YSBSCourseService.getInstance().coverLocateDidSuccess();
                        }
                    });
                }


                if (skeletonView != null) {
                    skeletonView.setVisibility(View.GONE);
                }

            }
        });
    }
}
