/*
 * Drives the on-screen cue track for a dance course. handleTimeline is fed the playback time and
 * launches one icon per groove of the current course, sliding it to the centre so it arrives just
 * before the groove's capture time. Score events from EventBus then update the combo digits and
 * play a perfect, good or miss clip. Once the combo reaches a share of totalCombo, the WLQK clip
 * plays, followed by the looping PMD border. Player pause and play events pause or resume the
 * travelling icons. The launched-groove index, combo total, animator list and PMD flags are shared
 * across these paths, and their changes are posted through UIHandler or delivered in the MAIN
 * thread mode.
 */
package com.rennorel.android.biz.course.component.justdance;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;
import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.YSJDGrooveModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.debug.DebugToolsManager;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.tencent.qgame.animplayer.AnimView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class JustDanceIconFragment extends BaseFragment {

    private static final String TAG = "JustDanceIconFragment";

    /**
     * Time in ms an icon takes to travel from the container's right edge to its centre;
     * handleTimeline also subtracts it, plus 200 ms, from each capture time to find when to launch
     * the icon.
     */
    private static final int ICON_ANIM_DURATION = 4000;

    /**
     * Used twice: as the pause after an icon reaches the centre and as the length of its
     * grow-and-fade burst.
     */
    private static final int HANDLE_FRAME_DURATION = 400;

    private RelativeLayout vIconContainer;

    private TextView tvDebugScoreEvent;

    private RelativeLayout vPerformContainer;

    /**
     * Four looping border animations, shown together by showPMD and hidden together by hidePMD.
     */
    private LottieAnimationView vPMDLeft;
    private LottieAnimationView vPMDTop;
    private LottieAnimationView vPMDRight;
    private LottieAnimationView vPMDBottom;

    /**
     * Combo label plus three digit images for ones, tens and hundreds; showCombo fills them from
     * the decimal string of the count.
     */
    private ImageView ivCombo;
    private ImageView ivComboOne;
    private ImageView ivComboTen;
    private ImageView ivComboHundred;
    private LinearLayout vComboContainer;

    /**
     * Grooves of the current course, read in initData; while null, handleTimeline returns at once.
     */
    private List<YSJDGrooveModel> grooveModels;
    /**
     * Index of the last groove whose icon was launched; -1 means none yet, and every groove at or
     * below it is skipped.
     */
    private int currentGrooveIndex = -1;

    /**
     * Holds the icons' travel animators that are still running so player pause and resume can
     * reach them; each one removes itself when it ends.
     */
    private List<ObjectAnimator> animatorList = new ArrayList<>();
    /**
     * Highest combo the course can yield, set in initData and compared against each score event's
     * comboCount to trigger WLQK.
     */
    private int totalCombo;
    /**
     * False from showPMD until 5 s later; a status-3 score event only hides the PMD border while
     * it is true.
     */
    private boolean canHidePMD;
    /**
     * Set by showWLQK so the clip plays once; hidePMD clears it, which lets the next threshold
     * crossing replay it.
     */
    private boolean isShowWLQK;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy bounds the span in which the two onEvent
        // handlers receive events.
        EventBusManager.register(this);
        // GIO埋点
        try {
            JSONObject object = new JSONObject();
            object.put("courseName", YSBSCourseService.getInstance().currentCourseName());
            object.put("usingPattern", GIOManager.getUsingPattern());
            object.put("isContinuous", GIOManager.getIsContinuousMode());
            object.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());
            // 场景标识
            if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 1) {
                object.put("scene","舞单详情页");
            } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2 && !YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                // 舞蹈详情页启动，且不是由舞单启动
                object.put("scene","舞蹈详情页-即刻舞动");
            } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2 && YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                // 舞蹈详情页启动，且由舞单启动
                object.put("scene","舞蹈详情页-单跳这支舞");
            } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 3) {
                // 新手引导
                object.put("scene", "新手引导流程");
            } else {
                object.put("scene","未知");
            }
            // An exception while building or sending these properties is only printed, and
            // fragment creation goes on.
            GIOManager.track("client_justdance_motion_sw", object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_justdance_icon;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view itself.
        return inflater.inflate(getRootLayout(), container, false);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        vIconContainer = view.findViewById(R.id.v_icon_container);
        tvDebugScoreEvent = view.findViewById(R.id.tv_ysjd_score_event);
        vPerformContainer = view.findViewById(R.id.v_perform_container);

        vPMDLeft = view.findViewById(R.id.pmd_left);
        vPMDTop = view.findViewById(R.id.pmd_top);
        vPMDRight = view.findViewById(R.id.pmd_right);
        vPMDBottom = view.findViewById(R.id.pmd_bottom);

        ivCombo = view.findViewById(R.id.iv_combo);
        ivComboOne = view.findViewById(R.id.iv_combo_one);
        ivComboTen = view.findViewById(R.id.iv_combo_ten);
        ivComboHundred = view.findViewById(R.id.iv_combo_hundred);
        vComboContainer = view.findViewById(R.id.v_combo_container);

        // The centre image turns a full circle every 10 s and restarts forever, independent of the
        // groove timeline.
        ImageView ivCenter = view.findViewById(R.id.iv_center_horizontal);
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(ivCenter, "rotation", 0, 360);
        animatorX.setDuration(10 * 1000);
        animatorX.setInterpolator(new LinearInterpolator());
        animatorX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorX.setRepeatMode(ObjectAnimator.RESTART);
        animatorX.start();
    }

    @Override
    public void initData() {
        super.initData();
        // Reads the course once; without a current course or groove list, grooveModels stays null
        // and totalCombo stays 0.
        CourseModel courseModel = YSBSCourseService.getInstance().currentCourse();
        if (courseModel != null) {
            grooveModels = courseModel.danceGroove;
            if (grooveModels != null) {
                int dancerCount = 0;
                for (int i = 0; i < grooveModels.size(); i++) {
                    YSJDGrooveModel grooveModel = grooveModels.get(i);
                    if (grooveModel != null && grooveModel.isDancer) {
                        dancerCount ++;
                    }
                }
                // Dancer grooves count ten toward the total and others one, and null entries still
                // add one through size(): 10 grooves with 2 dancers give 10 + 9 * 2 = 28.
                totalCombo = grooveModels.size() + 9 * dancerCount;
                LogHelper.i(TAG, "totalCombo " + totalCombo + " dancerCount " + dancerCount);
            }
        }
    }

    /**
     * Called with the current playback time in ms and launches the icon of each groove that is now
     * due, in list order. It relies on the grooves being sorted by captureTime, because the scan
     * returns at the first groove not yet due and leaves later ones for a later call.
     */
    public void handleTimeline(long startTime, long endTime) {
        if (grooveModels == null) {
            return;
        }
        if (getContext() == null) {
            return;
        }
        for (int i = 0; i < grooveModels.size(); i++) {
            YSJDGrooveModel grooveModel = grooveModels.get(i);
            if (grooveModel == null) {
                continue;
            }
            // Grooves already launched are skipped, so repeated calls with the same time launch
            // nothing new.
            if (currentGrooveIndex >= i) {
                continue;
            }
            // 打点时间
            long showTimeMoment = (long) (grooveModel.captureTime * 1000) - ICON_ANIM_DURATION - 200;
            if (startTime < showTimeMoment) {
                return;
            }
            LogHelper.i(TAG, "handleOnProgress captureTime " + grooveModel.captureTime);
            // Recorded before the posted runnable runs, so a following call cannot launch the same
            // groove twice.
            currentGrooveIndex = i;

            // 显示icon
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the fragment may have lost its
                    // context by the time the post runs.
                    if (getContext() == null) {
                        return;
                    }
                    ImageView icon = new ImageView(getContext());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    icon.setLayoutParams(params);
                    if (grooveModel.isDancer) {
                        icon.setImageResource(R.drawable.ysjd_icon_dancer);
                    } else {
                        icon.setImageResource(R.drawable.ysjd_icon_normal);
                    }
                    vIconContainer.addView(icon);
                    // Measuring with unspecified specs yields the icon's own width before layout,
                    // which the centre position below needs.
                    icon.measure(0, 0);
                    float width = icon.getMeasuredWidth();
                    // The default start is the container's right edge; the end value of the
                    // animator centres the icon.
                    float translationX = vIconContainer.getWidth();
                    long animDuration = ICON_ANIM_DURATION;

                    // 执行动画
                    float scaleRatio = 0;
                    // 打点时间已过，从中途位置开始并缩短动画时长
                    if (showTimeMoment < 0) {
                        // Example: showTimeMoment -1000 gives scaleRatio 0.25, so the icon starts
                        // a quarter of the way to the centre and moves for 3000 ms; below -4000
                        // the ratio is capped at 1.
                        scaleRatio = Math.min(1f, Math.abs(showTimeMoment * 1f) / ICON_ANIM_DURATION);
                        // Moves the start toward the centre by the ratio: a 1000 px container, a
                        // 100 px icon (centre 450 px) and a ratio of 0.25 give 1000 - 550 * 0.25 =
                        // 862.5 px.
                        translationX = translationX - (translationX - (vIconContainer.getWidth()/2f - width/2f)) * scaleRatio;
                        // Only the remaining share of the travel time is played, so the speed
                        // matches a full run; at ratio 1 the duration is 0 and the icon appears at
                        // the centre.
                        animDuration = (long) (ICON_ANIM_DURATION * (1- scaleRatio));
                        LogHelper.i(TAG, "scale " + scaleRatio + " startX " + translationX + " duration " + animDuration);
                    }
                    ObjectAnimator anim = ObjectAnimator.ofFloat(icon, "translationX", translationX, vIconContainer.getWidth()/2f - width/2f);
                    anim.setDuration(animDuration);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // 界面上控制一组动画，这里需要同步移除
                            animatorList.remove(anim);
                            // 判定点动画
                            // 显示球变大变淡
                            icon.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AnimatorSet set = new AnimatorSet();
                                    ObjectAnimator scaleX = ObjectAnimator.ofFloat(icon, "scaleX", 1, 2);
                                    ObjectAnimator scaleY = ObjectAnimator.ofFloat(icon, "scaleY", 1, 2);
                                    ObjectAnimator alpha = ObjectAnimator.ofFloat(icon, "Alpha", 1, 0);
                                    set.setDuration(HANDLE_FRAME_DURATION);
                                    set.playTogether(scaleX, scaleY, alpha);
                                    set.start();
                                    set.addListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            vIconContainer.removeView(icon);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });
                                }
                            }, HANDLE_FRAME_DURATION);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                    anim.start();

                    // Added once started so a later VideoPlayerStateEvent can pause it; it leaves
                    // the list again in onAnimationEnd.
                    animatorList.add(anim);

                    // 配置点事件
                    EventBusEvents.RecordIconEvent event = new EventBusEvents.RecordIconEvent();
                    event.isDancer = grooveModel.isDancer;
                    event.scale = scaleRatio;
                    EventBusManager.post(event);
                }
            });
        }
    }

    /**
     * The default thread mode delivers on the posting thread, so all of the handling is posted
     * through UIHandler.
     */
    @Subscribe
    public void onEvent(EventBusEvents.YSJDScoreEvent event) {
        UIHandler.post(new Runnable() {
            @Override
            public void run() {
                // Share of totalCombo the combo must reach to play WLQK; when debug tools are open
                // and a value is set, that value replaces it. With totalCombo 28, a comboCount of
                // 12 or more passes, since 28 * 0.4 = 11.2.
                float neededScale = 0.4f;
                if (DebugToolsManager.isOpenDebug(BizApplication.getInstance()) && !TextUtils.isEmpty(DebugToolsManager.getDanceWLQK(BizApplication.getInstance()))) {
                    // 命中阈值
                    neededScale = Float.parseFloat(DebugToolsManager.getDanceWLQK(getContext()));
                }
                // Checked on every score event; showWLQK's own flag keeps the clip from replaying
                // until hidePMD has run.
                if (event.comboCount >= totalCombo * neededScale) {
                    showWLQK();
                }
                showCombo(event.comboCount);

                // Status 3 hides the PMD border only after it has been up for at least 5 s; an
                // earlier status 3 leaves it running.
                if (event.status == 3 && canHidePMD) {
                    hidePMD();
                }

                if (getContext() != null) {
                    // 根据评分状态播放对应动画
                    AnimView animViewPerform = new AnimView(getContext());
                    RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(DisplayUtils.dp2px(getContext(), 100), DisplayUtils.dp2px(getContext(), 100));
                    params2.topMargin = DisplayUtils.dp2px(getContext(), 10) * -1;
                    params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    animViewPerform.setLayoutParams(params2);
                    vPerformContainer.addView(animViewPerform);
                    if (event.status == 1) {
                        animViewPerform.startPlay(getResources().getAssets(), "perfect.mp4");
                    } else if (event.status == 2) {
                        animViewPerform.startPlay(getResources().getAssets(), "good.mp4");
                    } else {
                        animViewPerform.startPlay(getResources().getAssets(), "miss.mp4");
                    }
                    // 动画播放完毕，移除它
                    vPerformContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            vPerformContainer.removeView(animViewPerform);
                        }
                    }, 3000);

                    // 舞者点命中时额外播放dancer动画
                    if (event.isDancer && (event.status == 1 || event.status == 2)) {
                        AnimView animViewDancer = new AnimView(getContext());
                        RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(DisplayUtils.dp2px(getContext(), 400), DisplayUtils.dp2px(getContext(), 400));
                        params3.addRule(RelativeLayout.CENTER_IN_PARENT);
                        animViewDancer.setLayoutParams(params3);
                        vPerformContainer.addView(animViewDancer);
                        animViewDancer.startPlay(getResources().getAssets(), "dancer.mp4");
                    }
                }
            }
        });
    }

    /**
     * 播放WLQK动画，然后延时2s开始PMD动画
     */
    private void showWLQK() {
        // Guard: repeated threshold hits while WLQK or PMD is up do nothing.
        if (isShowWLQK) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        isShowWLQK = true;
        AnimView animViewWLQK = new AnimView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        animViewWLQK.setLayoutParams(params);
        vPerformContainer.addView(animViewWLQK);
        animViewWLQK.startPlay(getResources().getAssets(), "wlqk.mp4");

        // The PMD border starts 2000 ms after the WLQK clip view is added.
        vPerformContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPMD();
            }
        }, 2000);
    }

    /**
     * 显示四周循环播放的PMD动画
     */
    private void showPMD() {
        vPMDLeft.setVisibility(View.VISIBLE);
        vPMDRight.setVisibility(View.VISIBLE);
        vPMDTop.setVisibility(View.VISIBLE);
        vPMDBottom.setVisibility(View.VISIBLE);

        vPMDLeft.setRepeatCount(ObjectAnimator.INFINITE);
        vPMDRight.setRepeatCount(ObjectAnimator.INFINITE);
        vPMDTop.setRepeatCount(ObjectAnimator.INFINITE);
        vPMDBottom.setRepeatCount(ObjectAnimator.INFINITE);
        vPMDLeft.playAnimation();
        vPMDRight.playAnimation();
        vPMDTop.playAnimation();
        vPMDBottom.playAnimation();
        // 至少播放5s后才允许关闭
        vPMDLeft.postDelayed(new Runnable() {
            @Override
            public void run() {
                canHidePMD = true;
            }
        }, 5000);

        // Cleared after the post is queued, so the flag stays false until the runnable fires 5 s
        // later, since nothing else sets it in between.
        canHidePMD = false;
    }

    private void hidePMD() {
        // Only the left view is checked, because showPMD and hidePMD change all four views
        // together.
        if (vPMDLeft.getVisibility() == View.GONE) {
            return;
        }
        vPMDLeft.cancelAnimation();
        vPMDRight.cancelAnimation();
        vPMDTop.cancelAnimation();
        vPMDBottom.cancelAnimation();

        vPMDLeft.setVisibility(View.GONE);
        vPMDRight.setVisibility(View.GONE);
        vPMDTop.setVisibility(View.GONE);
        vPMDBottom.setVisibility(View.GONE);
        // 重置状态，允许再次显示WLQK
        isShowWLQK = false;
    }

    private void showCombo(int num) {
        // Counts of 0 and 1 hide the whole combo display, so a streak only shows from 2 up.
        if (num <= 1) {
            ivComboOne.setVisibility(View.GONE);
            ivComboTen.setVisibility(View.GONE);
            ivComboHundred.setVisibility(View.GONE);
            ivCombo.setVisibility(View.GONE);
            return;
        } else {
            ivCombo.setVisibility(View.VISIBLE);
        }
        // Digits fill from the right: 47 puts combo4 on the tens image and combo7 on the ones
        // image and hides hundreds.
        String str = String.valueOf(num);
        if (str.length() == 1) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.GONE);
            ivComboHundred.setVisibility(View.GONE);

            ivComboOne.setImageResource(getComboResId(str));
        } else if (str.length() == 2) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.VISIBLE);
            ivComboHundred.setVisibility(View.GONE);

            ivComboOne.setImageResource(getComboResId(str.substring(1, 2)));
            ivComboTen.setImageResource(getComboResId(str.substring(0, 1)));
        } else if (str.length() == 3) {
            ivComboOne.setVisibility(View.VISIBLE);
            ivComboTen.setVisibility(View.VISIBLE);
            ivComboHundred.setVisibility(View.VISIBLE);

            ivComboOne.setImageResource(getComboResId(str.substring(2, 3)));
            ivComboTen.setImageResource(getComboResId(str.substring(1, 2)));
            ivComboHundred.setImageResource(getComboResId(str.substring(0, 1)));
        }

        // Each call plays a 100 ms grow of the digits' container from 1.0 to 1.2.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(vComboContainer, "scaleX", 1.0f, 1.2f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(vComboContainer, "scaleY", 1.0f, 1.2f);
        set.setDuration(100);
        set.playTogether(scaleX, scaleY);
        set.start();
    }

    /**
     * Maps a digit string to the drawable named combo plus that digit, looked up by name; an empty
     * string returns 0.
     */
    private int getComboResId(String num) {
        if (TextUtils.isEmpty(num)) {
            return 0;
        }
        return CommonFactory.getIdentifier(getContext(), "combo" + num, "drawable");
    }

    /**
     * Delivered on the main thread. Status 3 pauses every travelling icon, and status 2 resumes
     * those that are paused. Other statuses, and the rotation, burst and clip animations, are
     * untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.VideoPlayerStateEvent event) {
        for (ObjectAnimator animator : animatorList) {
            if (event.status == 3) {
                animator.pause();
            } else if (event.status == 2) {
                if (animator.isPaused()) {
                    animator.resume();
                }
            }
        }
    }

}
