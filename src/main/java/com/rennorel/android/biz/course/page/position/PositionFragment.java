/*
 * Runs the positioning step before a course motion. It loads the current motion from
 * CourseService, tracks an analytics event and plays a spoken tip, then reacts to event-bus
 * events. Skeleton and rectangle events redraw overlay views. Positioning events switch between a
 * fail state (unlocked image, skeleton shown, countdown hidden) and a success state (locked image,
 * countdown running, skeleton hidden). When the countdown finishes, a flag makes later success
 * events do nothing and CourseService is told the user is located. View work is posted through
 * UIHandler, so the fields below are shared between lifecycle methods and those runnables.
 */
package com.rennorel.android.biz.course.page.position;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.controller.PositionUIController;
import com.rennorel.android.biz.course.discipline.CourseService;
import com.rennorel.android.biz.course.model.MotionModel;
import com.rennorel.android.biz.course.view.RectView;
import com.rennorel.android.biz.course.view.SimpleCountDownView;
import com.rennorel.android.biz.course.view.SkeletonView;
import com.rennorel.android.common.BizMediaPlayer;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.skeleton.OriginalSkeletonJointModel;
import com.rennorel.android.thirdparty.growingio.GIOManager;

import org.greenrobot.eventbus.Subscribe;

public class PositionFragment extends BaseFragment {

    /**
     * Public so subclasses can reach it in their own startAudio; created in onCreate and stopped
     * in release.
     */
    public BizMediaPlayer mediaPlayer;

    private View parentView;
    /**
     * Public because subclasses set its text in updateSuccessTvTips; it stays null until
     * onCreateView runs, which is why callers check it first.
     */
    public TextView tvTips;
    private SkeletonView skeletonView;
    private ImageView ivPosition;
    private SimpleCountDownView simpleCountDownView;
    private RectView rectView;
    private RectView rectViewUser;
    /**
     * Set to true when the countdown finishes, and nothing shown resets it, so from then on
     * doPositionSuccess returns before touching any view.
     */
    private boolean isDoingUserPositionIsLocated = false;
    private PositionUIController positionUIController;
    private MotionModel model;
    private static final String TAG = "PositionFragment";

    /**
     * Seconds handed to the countdown. It starts at 3; a PositionEngineEvent with dynamic lock off
     * sets it to 5, and it then stays 5 for later events. YSTCPositionFragment sets 5 in
     * updateSuccessTvTips, which runs before the countdown starts.
     */
    public int countDown = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive before onCreateView
        // or after the view is gone; the handlers guard views, activity and model for that reason.
        EventBusManager.register(this);
        mediaPlayer = new BizMediaPlayer();
        positionUIController = new PositionUIController();
        positionUIController.onCreate();
        // Overridable, and YSTCPositionFragment swaps in its own event name.
        trackGIO();
    }

    public void trackGIO() {
        if (CourseService.getInstance().isWuKong()) {
            GIOManager.track("client_rookie_locked_sw");
        } else {
            GIOManager.track("client_maincourse_locked_sw");
        }
    }

    @Override
    public int getRootLayout() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view used later is cached here; until then they are null, which the posted
        // runnables check.
        this.parentView = inflater.inflate(R.layout.fragment_position, container, false);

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

        ViewHelper.resize2BestViewIn916(skeletonView);
        ViewHelper.resize2BestViewIn916(ivPosition);
        ViewHelper.resize2BestViewIn916(rectView);
        ViewHelper.resize2BestViewIn916(rectViewUser);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here, after the views exist, because showContent needs both; an illegal model makes
        // showContent return without loading images or playing audio.
        model = CourseService.getInstance().currentMotion();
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

    @Override
    public void release() {

        LogHelper.i(TAG, "finish");

        // Both are null-checked because release may run before onCreate or onCreateView have set
        // them.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }


        if (simpleCountDownView != null) {
            simpleCountDownView.stopCountDownTimer();
        }
    }


    public void showContent() {

        if (ObjectHelper.isIllegal(model)) {
            return;
        }

        // With dynamic lock on, the unlocked image is shown at once; with it off, ivPosition stays
        // empty until a success event loads the locked image.
        if (!ObjectHelper.isIllegal(model.maskLayer) &&
                model.maskLayer.enableDynamicLock) {
            ImageManager.loadFitCenter(this, model.getUnlockedImgUrl(), ivPosition);
        }


        // Portrait motions move the tips to the bottom centre, raised above the portrait blank.
        // Example: if getPortraitBlank returns 120 and dp2px of 25 gives 50, the bottom margin is
        // 170 pixels.
        if (CourseService.getInstance().isCurrentMotionPortrait()) {

            int blank = CourseService.getInstance().getPortraitBlank();
            LogHelper.i(TAG, "blank:" + blank);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, blank + DisplayUtils.dp2px(getActivity(), 25.0f));

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            tvTips.setLayoutParams(params);
        }

        // Runs only when the model passed the check above; subclasses may replace startAudio.
        startAudio();
    }

    /**
     * Chooses one of four raw clips: the dynamic-lock flag picks the plain or the _5 clip, and the
     * teacher flag picks female or male. A null model or mask layer plays nothing.
     */
    public void startAudio() {
        if (model == null) {
            return;
        }
        if (model.maskLayer == null) {
            return;
        }

        if (model.maskLayer.enableDynamicLock) {
            if (CourseService.getInstance().isCurrentCourseTeacherFemale()) {
                mediaPlayer.startByRaw(getActivity(), R.raw.position_tips_female);
            } else {
                mediaPlayer.startByRaw(getActivity(), R.raw.position_tips_male);
            }
        } else {
            if (CourseService.getInstance().isCurrentCourseTeacherFemale()) {
                mediaPlayer.startByRaw(getActivity(), R.raw.position_tips_female_5);
            } else {
                mediaPlayer.startByRaw(getActivity(), R.raw.position_tips_male_5);
            }
        }
    }

    @Subscribe
    public void onEvent(final EventBusEvents.OriginalSkeletonModelEvent event) {

        // A null model is dropped before posting, so the runnable can read event.model freely.
        if (event.model == null) {
            return;
        }

        // Logs each non-null joint, redraws the skeleton, then draws the user rectangle only in
        // debug builds; the early return skips just that last step.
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
        // A null rectView simply skips drawing.
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (rectView != null) {
                    rectView.update(event.rectF);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(EventBusEvents.PositionEngineEvent event) {
        // Example: enableDynamicLock false sets countDown to 5 and counts as success whatever
        // event.success holds; true with success false goes to doPositionFail.
        if (!event.enableDynamicLock) {
            countDown = 5;
            doPositionSuccess(event.enableDynamicLock);
        } else {


            if (event.success) {
                doPositionSuccess(event.enableDynamicLock);
            } else {
                doPositionFail();
            }
        }

    }

    /**
     * Fail state: generic tips, unlocked image if a model is set, countdown hidden and stopped,
     * skeleton shown. It does not check isDoingUserPositionIsLocated.
     */
    private void doPositionFail() {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {

                if (getActivity() == null) {
                    return;
                }

                if (tvTips == null) {
                    return;
                }

                tvTips.setText(R.string.position_tips);

                // model may still be null here, so the image is loaded only once it is set.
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
     * Shows the success state; it returns without an activity or model, or once the countdown has
     * already finished.
     */
    private void doPositionSuccess(boolean enableDynamicLock) {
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


                // Called before the countdown starts, so an override can still change countDown in
                // time.
                updateSuccessTvTips(enableDynamicLock);


                ImageManager.load(getActivity(), model.getLockedImgUrl(), ivPosition);

                simpleCountDownView.setVisibility(View.VISIBLE);

                // A success event while the count is running leaves it untouched, so repeated
                // events do not restart it.
                if (!simpleCountDownView.isRunning()) {
                    simpleCountDownView.startCountDown(countDown);
                    simpleCountDownView.setListener(new SimpleCountDownView.OnSimpleCountdownListener() {

                        @Override
                        public void onFinish() {
                            // Set before the CourseService call so any success runnable that runs
                            // afterwards returns early.
                            isDoingUserPositionIsLocated = true;
                            simpleCountDownView.stopCountDownTimer();
                            CourseService.getInstance().userPositionIsLocated();
                        }
                    });
                }

                if (skeletonView != null) {
                    skeletonView.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * Both branches use size 32; only the text differs, chosen by the lock flag.
     */
    public void updateSuccessTvTips(boolean enableDynamicLock){


        if (tvTips == null) {
            return;
        }

        if (enableDynamicLock) {
            tvTips.setTextSize(32);
            tvTips.setText(R.string.position_tips_locked);
        } else {
            tvTips.setTextSize(32);
            tvTips.setText(R.string.position_tips_enableDynamicLock);
        }
    }
}
