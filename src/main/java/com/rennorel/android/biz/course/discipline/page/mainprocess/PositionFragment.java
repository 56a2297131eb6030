/*
 * Runs the positioning step before a course motion, where the user must settle into a pose before
 * the motion starts. onCreate registers the fragment on the event bus and creates the media player
 * and PositionUIController. onActivityCreated then reads the current motion from CourseService,
 * and showContent lays out the tip and plays a spoken prompt. Skeleton and rectangle events are
 * posted to UIHandler and redraw the overlay views there. Position engine events switch between a
 * fail state, which shows the skeleton and hides the countdown, and a success state, which shows
 * the locked image and a countdown; when the countdown finishes, CourseService is told the user is
 * located and further success events are ignored.
 */
package com.rennorel.android.biz.course.discipline.page.mainprocess;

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
import com.growingio.android.sdk.autoburry.VdsAgent;

import org.greenrobot.eventbus.Subscribe;

public class PositionFragment extends BaseFragment {
    private static final String TAG = "PositionFragment";

    private TextView tvTips;
    private SkeletonView skeletonView;
    private ImageView ivPosition;
    private SimpleCountDownView simpleCountDownView;

    private RectView rectView;

    private RectView rectViewUser;

    private BizMediaPlayer mediaPlayer;
    /**
     * Length passed to startCountDown. It starts at 3 and is set to 5 by the first engine event
     * with dynamic lock disabled. It is never set back, so every later countdown in this fragment
     * also uses 5.
     */
    private int countDown = 3;

    /**
     * Set when the countdown finishes; from then on doPositionSuccess returns early, so no new
     * countdown is started and the service is not notified again through that path.
     */
    private boolean isDoingUserPositionIsLocated = false;

    /**
     * Null until onActivityCreated fills it from CourseService; the success runnable returns early
     * while it is still null.
     */
    private MotionModel model;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    /**
     * Created and started in onCreate, given the model in onActivityCreated and destroyed in
     * onDestroy, so its lifetime matches the fragment's.
     */
    private PositionUIController positionUIController;

    private View parentView;


    public PositionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PositionFragment.
     */
    public static PositionFragment newInstance(String param1, String param2) {
        PositionFragment fragment = new PositionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Registration happens before any view exists and lasts until onDestroy, so events can
        // arrive without views; that is why the handlers null-check their views.
        EventBusManager.register(this);
        mediaPlayer = new BizMediaPlayer();

        positionUIController = new PositionUIController();
        positionUIController.onCreate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        parentView = inflater.inflate(R.layout.fragment_position, container, false);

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

        // Applied to every overlay view only here, after onCreateView has bound them, since the
        // fields are still null before that.
        ViewHelper.resize2BestViewIn916(skeletonView);
        ViewHelper.resize2BestViewIn916(ivPosition);
        ViewHelper.resize2BestViewIn916(rectView);
        ViewHelper.resize2BestViewIn916(rectViewUser);

    }

    @Override
    public int getRootLayout() {
        // Returns 0 because this fragment inflates fragment_position itself in onCreateView.
        return 0;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The model is read here rather than in onCreate, and showContent depends on it, so
        // showContent must run after this line.
        model = CourseService.getInstance().currentMotion();

        if(positionUIController != null){
            positionUIController.setMotionModel(model);
        }

        showContent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);

        if(positionUIController != null){
            positionUIController.onDestroy();
        }
    }

    /**
     * Stops playback and the countdown timer, but leaves the event bus registration and the
     * controller alone; those are released in onDestroy.
     */
    @Override
    public void release() {
        LogHelper.i(TAG,"finish");
        if(mediaPlayer != null){
            mediaPlayer.stop();
        }

        if(simpleCountDownView != null){
            simpleCountDownView.stopCountDownTimer();
        }

    }

    public void showContent(){

        // With no valid motion, nothing is laid out and no audio plays.
        if(ObjectHelper.isIllegal(model)){
            return;
        }

        // The unlocked image is shown up front only when dynamic lock is on; otherwise ivPosition
        // stays empty until a position event loads an image.
        if(!ObjectHelper.isIllegal(model.maskLayer) && model.maskLayer.enableDynamicLock){
            ImageManager.loadFitCenter(this,model.getUnlockedImgUrl(),ivPosition);
        }

        // In portrait mode the tip is pinned to the bottom centre, with a bottom margin of the
        // portrait blank plus 25dp. For example, a blank of 100px on a density-2 screen gives 100
        // + 50 = 150px.
        if(CourseService.getInstance().isCurrentMotionPortrait()){
            int blank = CourseService.getInstance().getPortraitBlank();
            LogHelper.i(TAG,"blank:" + blank);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,0,blank + DisplayUtils.dp2px(getActivity(),25));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvTips.setLayoutParams(layoutParams);
        }

        startAudio();

    }

    private void startAudio(){
        if(model == null){
            return;
        }

        if(model.maskLayer == null){
            return;
        }

        // Four raw clips are possible: dynamic lock chooses between position_tips_* and the _5
        // variants, and the teacher's gender chooses female or male.
        if(model.maskLayer.enableDynamicLock){

            if(CourseService.getInstance().isCurrentCourseTeacherFemale()){
                mediaPlayer.startByRaw(getActivity(),R.raw.position_tips_female);
            }else{
                mediaPlayer.startByRaw(getActivity(),R.raw.position_tips_male);
            }

        }else{

            if(CourseService.getInstance().isCurrentCourseTeacherFemale()){
                mediaPlayer.startByRaw(getActivity(),R.raw.position_tips_female_5);
            }else{
                mediaPlayer.startByRaw(getActivity(),R.raw.position_tips_male_5);
            }
        }
    }

    @Subscribe
    public void onEvent(final EventBusEvents.OriginalSkeletonModelEvent event){
        // Events without a skeleton are dropped before anything is posted to the UI thread.
        if(event.model == null){
            return;
        }

        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(skeletonView != null){

                    // Only logs each non-null joint; the drawing itself is done by
                    // skeletonView.update below.
                    if(event.model.joints != null){
                        for(OriginalSkeletonJointModel model : event.model.joints){
                            if( model == null){
                                continue;
                            }
                            LogHelper.i(TAG,"joint x " + model.x + " y " + model.y + " type " + model.type);
                        }
                    }

                    skeletonView.update(event.model);
                }

                // The user's own rectangle is drawn only in debug builds; the skeleton is drawn in
                // every build.
                if(rectViewUser != null && AppManager.isDebug()){
                    rectViewUser.update(event.userRect);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final EventBusEvents.StandardRectEvent event){
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                if(rectView != null){
                    rectView.update(event.rectF);
                }
            }
        });
    }

    @Subscribe
    public void onEvent(EventBusEvents.PositionEngineEvent event){


        // With dynamic lock disabled, the success flag is ignored: the event always counts as
        // success with a countdown of 5. With the lock enabled, success or failure picks the
        // branch.
        if(!event.enableDynamicLock){
            countDown = 5;
            doPositionSuccess(event.enableDynamicLock);

        }else{
            if(event.success){
                doPositionSuccess(event.enableDynamicLock);
            }else{
                doPositionFail();
            }
        }

    }

    private void doPositionFail(){
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later, so the fragment may already have been detached from its
                // activity or have lost its views.
                if (getActivity() == null) {
                    return;
                }

                if (tvTips == null) {
                    return;
                }

                tvTips.setText(R.string.position_tips);
                // model may still be null here, so the image is loaded only once it is set.
                if (model != null) {
                    ImageManager.load(getActivity(),model.getUnlockedImgUrl(),ivPosition);
                }
                // Stopping the timer leaves the countdown not running, so the next success starts
                // a fresh countdown from the full countDown value.
                if (simpleCountDownView != null) {
                    simpleCountDownView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(simpleCountDownView, View.GONE);
                    simpleCountDownView.stopCountDownTimer();
                }

                if (skeletonView != null) {
                    skeletonView.setVisibility(View.VISIBLE);
                    VdsAgent.onSetViewVisibility(skeletonView, View.VISIBLE);
                }
            }
        });
    }

    /**
     * Shows the locked pose image and starts the countdown whose end reports the user as located;
     * the enableDynamicLock argument only chooses the tip text.
     */
    private void doPositionSuccess(final boolean enableDynamicLock){
        UIHandler.post(new Runnable() {
            @Override
            public void run() {

                LogHelper.i(TAG,"PositionEngineEvent run");

                if (getActivity() == null) {
                    return;
                }

                if (model == null) {
                    return;
                }

                // After the countdown has finished once, later success events change nothing on
                // screen.
                if (isDoingUserPositionIsLocated) {
                    return;
                }

                if (tvTips == null){
                    return;
                }

                // Both branches use size 32; only the string resource differs between the locked
                // and unlocked tips.
                if (enableDynamicLock) {
                    tvTips.setTextSize(32);
                    tvTips.setText(R.string.position_tips_locked);
                }else {
                    tvTips.setTextSize(32);
                    tvTips.setText(R.string.position_tips_enableDynamicLock);
                }

                ImageManager.load(getActivity(),model.getLockedImgUrl(),ivPosition);

                simpleCountDownView.setVisibility(View.VISIBLE);
                VdsAgent.onSetViewVisibility(simpleCountDownView, View.VISIBLE);
                // Repeated success events while a countdown is running neither restart it nor
                // replace the listener.
                if (!simpleCountDownView.isRunning()) {
                    simpleCountDownView.startCountDown(countDown);
                    simpleCountDownView.setListener(new SimpleCountDownView.OnSimpleCountdownListener() {
                        @Override
                        public void onFinish() {

                            // The flag is set before the service is notified, so success events
                            // that arrive during or after that call return early.
                            isDoingUserPositionIsLocated = true;
                            simpleCountDownView.stopCountDownTimer();

                            // tell the service the user has settled into position
                            CourseService.getInstance().userPositionIsLocated();

                        }
                    });
                }

                // The skeleton is hidden while the countdown runs; doPositionFail shows it again
                // if positioning is lost.
                if (skeletonView != null) {
                    skeletonView.setVisibility(View.GONE);
                    VdsAgent.onSetViewVisibility(skeletonView, View.GONE);
                }

            }
        });
    }
}
