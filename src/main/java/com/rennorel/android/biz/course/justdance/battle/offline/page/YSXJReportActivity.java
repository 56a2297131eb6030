/*
 * Shows the result of a dance battle. Each player gets a row with rank, avatar, a score that
 * counts up, a sliding progress bar and zero to five stars, and the page has controls to get ready
 * for the next round or go back to the room. When the intent carries route "courseReport/battle"
 * and a non-zero report id, the report is fetched once and the page can only be closed. Otherwise
 * a Timer polls getCourseReport every second until a complete report arrives, and the auto-prepare
 * countdown may start. showContent builds the rows and schedules their animations with delayed
 * posts and CountDownHelper instances, which are kept in countDownHelperList so onStop can stop
 * them. The flags mIsRequestingPostReady, mIsCountdownWorking and mPrepareBtnInCountdown are
 * shared by the click listeners, the countdown Handler and postReady to keep their actions from
 * overlapping.
 */
package com.rennorel.android.biz.course.justdance.battle.offline.page;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.battle.offline.model.YSXJCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.offline.net.http.YSXJRequest;
import com.rennorel.android.biz.course.justdance.battle.offline.net.websocket.YSXJWSBaseModel;
import com.rennorel.android.biz.course.justdance.battle.offline.service.YSXJCourseService;
import com.rennorel.android.biz.course.justdance.battle.offline.view.YSXJAlertHelper;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.AppManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.CountDownHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSXJReportActivity extends BaseActivity {
    private static final String TAG = "YSXJReportActivity";
    /**
     * Intent extra keys. KEY_COURSEREPORTID is also used as the parameter name in the one-off
     * battle report request.
     */
    public static final String KEY_COURSEREPORTID = "courseReportId";
    public static final String KEY_ROUTE = "route";
    /**
     * Bar width in dp for a score equal to fullMarks. Width scales linearly, so half marks gives
     * 250 dp, and a score above full marks goes past 500 dp.
     */
    private static final int MAX_LENGTH_DP = 500;

    /**
     * Lower bounds of the score ratio for one to five stars, read through the public stage fields
     * by getStarCount. Changing a stage field leaves these defaults untouched.
     */
    private static final float DEF_STAGE_ONE = 0.1f;
    private static final float DEF_STAGE_TWO = 0.2f;
    private static final float DEF_STAGE_THREE = 0.4f;
    private static final float DEF_STAGE_FOUR = 0.6f;
    private static final float DEF_STAGE_FIVE = 0.8f;
    public float stageOne = DEF_STAGE_ONE;
    public float stageTwo = DEF_STAGE_TWO;
    public float stageThree = DEF_STAGE_THREE;
    public float stageFour = DEF_STAGE_FOUR;
    public float stageFive = DEF_STAGE_FIVE;
    private TextView tvError;
    private LinearLayout vUserResultContainer;
    /**
     * Stays 0 until a course with danceGroove entries is shown. While it is 0, every row gets
     * ratio 0, no stars and a zero-width bar.
     */
    private float fullMarks;        // 满分
    private TextView tvDanceName;   // 舞蹈名
    private ImageView ivDanceCover; // 舞蹈封面
    /**
     * Holds each row's score ticker so onStop can stop them.
     */
    private List<CountDownHelper> countDownHelperList;
    private String route;
    private RelativeLayout rlYSXJBottomIcons;
    private ImageView ivAlwaysAutoPrepare;
    private TextView tvPrepareNow;
    private LinearLayout llAlwaysAutoPrepare;
    private TextView tvBackRoom;
    /**
     * Whether auto-prepare is ticked, mirrored to the preference ysxj_always_auto_prepare as 1 or
     * 0.
     */
    private boolean mAlwaysAutoPrepareChoosed;
    private boolean mCanAlwaysAutoPrepareBtnClick = true;
    private boolean mCanBackRoomBtnClick = true;
    /**
     * True from the start of postReady until its callback runs. It blocks the prepare,
     * auto-prepare and back buttons so only one ready request is sent at a time.
     */
    private boolean mIsRequestingPostReady = false;
    /**
     * True while countdown ticks are still being scheduled. It blocks the auto-prepare toggle and
     * the back button.
     */
    private boolean mIsCountdownWorking = false;
    /**
     * Set by startAutoPrepareCountDown and cleared by cancelCountdown. The Handler reads it on
     * each tick to decide whether to keep counting, and the prepare button uses it to choose
     * between cancelling and sending ready.
     */
    private boolean mPrepareBtnInCountdown = false;
    private static final int WHOLE_TIME_SECOND = 5;
    /**
     * Seconds elapsed in the current countdown, reset to 0 each time a countdown starts.
     */
    private int curConsumedTimeSecond;
    private static final int MSG_AUTO_PREPARE_COUNTDOWN = 11;
    /**
     * Main-looper handler that drives the auto-prepare countdown with one
     * MSG_AUTO_PREPARE_COUNTDOWN message per second.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_AUTO_PREPARE_COUNTDOWN:
                    if (tvPrepareNow == null) {
                        return;
                    }
                    // Starting from 0, the first tick shows 4 s and the fifth shows 0 s. The sixth
                    // tick, about five seconds after the start, takes the else branch and sends
                    // the ready request.
                    curConsumedTimeSecond += 1;
                    if (curConsumedTimeSecond <= WHOLE_TIME_SECOND) {
                        int remainedSecond = WHOLE_TIME_SECOND - curConsumedTimeSecond;
                        tvPrepareNow.setText(String.format(Locale.getDefault(), "准备中(%ds)", remainedSecond));
                        // Keeps ticking only while the countdown is still wanted; otherwise it
                        // restores the idle label and undims the other buttons.
                        if (mPrepareBtnInCountdown) {
                            mIsCountdownWorking = true;
                            Message newMessage = handler.obtainMessage(MSG_AUTO_PREPARE_COUNTDOWN);
                            handler.sendMessageDelayed(newMessage, 1000);
                        } else {
                            mIsCountdownWorking = false;
                            tvPrepareNow.setText("立即准备");
                            setBtnStatus(true);
                        }
                    } else {
                        mIsCountdownWorking = false;
                        // The countdown ran out, so ready is sent with isOutsideCall true and a
                        // failure will reset the button label.
                        postReady(true);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Custom density is applied before super.onCreate so it is in place for everything done
        // there.
        ScreenAdaptiveManager.setCustomDensity(this);
        super.onCreate(savedInstanceState);
        // Needed for the websocket-error and finish-page events below; the page is unregistered in
        // onDestroy.
        EventBusManager.register(this);
    }

    @Override
    public void initData() {
        super.initData();
        countDownHelperList = new ArrayList<>();

        Intent intent = getIntent();
        route = getIntent().getStringExtra(KEY_ROUTE);
        // 0 means no id was passed. Together with the route, the id selects the one-off fetch
        // branch.
        final int courseReportId = intent.getIntExtra(KEY_COURSEREPORTID, 0);
        // Free-mode branch: the bottom controls are hidden, only the exit icon remains, and the
        // report is requested once instead of polled.
        if ("courseReport/battle".equals(route) && courseReportId != 0) {
            // 自由模式战斗结束：直接请求后台接口 走报告接口
            if (rlYSXJBottomIcons != null) {
                rlYSXJBottomIcons.setVisibility(View.GONE);
            }
            View ivDanceCourseReportExit = findViewById(R.id.iv_dance_course_report_exit);
            ivDanceCourseReportExit.setVisibility(View.VISIBLE);
            ivDanceCourseReportExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
            params.put(KEY_COURSEREPORTID, String.valueOf(courseReportId));
            BizRequest.getInstance().fetchCourseReportOfBattle(params, new RequestListener<BaseModel<YSXJCourseReportModel>>() {
                @Override
                public void onResponse(BaseModel<YSXJCourseReportModel> response) {
                    // An invalid response leaves the page empty. Failures are also ignored, and
                    // this branch never polls again.
                    if (!ObjectHelper.isIllegal(response) && !ObjectHelper.isIllegal(response.data)) {
                        showContent(response.data);
                    } else {
                        return;
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        } else {
            // 获取本地是否开启直接自动准备模式
            int alwaysAutoPrepare = SPManager.getInstance().getInt(this, "ysxj_always_auto_prepare", -1);
            // -1 means the user never stored a choice, so the remote switch canXJAutoPrepareSelect
            // decides; a stored 1 or 0 takes priority. isUserClick is false here, so a ticked box
            // starts the countdown at once.
            boolean canSelect = RobustParser.getInstance().canXJAutoPrepareSelect();
            onChooseAlwaysAutoPrepare(alwaysAutoPrepare != -1 ? (alwaysAutoPrepare == 1) : canSelect, false);
            // 轮询检查报告接口是否已出
            startTimer();
        }
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        tvError = findViewById(R.id.tv_error);
        vUserResultContainer = findViewById(R.id.v_user_result_container);
        tvDanceName = findViewById(R.id.tv_dance_name);
        ivDanceCover = findViewById(R.id.iv_user_center_front_cover);
        rlYSXJBottomIcons = findViewById(R.id.rl_ysxj_icons);
        ivAlwaysAutoPrepare = findViewById(R.id.iv_always_auto_prepare);
        tvPrepareNow = findViewById(R.id.tv_prepare_now);
        tvPrepareNow.setOnClickListener(view -> {
            LogHelper.i(TAG, " mIsRequestingPostReady : " + mIsRequestingPostReady + " mPrepareBtnInCountdown : " + mPrepareBtnInCountdown);
            // Taps too close together on the same view id are dropped.
            if (DisplayUtils.isFastDoubleClickNew(tvPrepareNow.getId())) {
                return;
            }
            if (mIsRequestingPostReady) {
                return;
            }
            // The same button cancels a running countdown, or sends ready immediately when no
            // countdown is running.
            if (mPrepareBtnInCountdown) {
                cancelCountdown();
            } else {
                postReady(false);
            }

        });
        llAlwaysAutoPrepare = findViewById(R.id.ll_always_auto_prepare);
        // Toggling is refused while a ready request or countdown is running. Otherwise the current
        // choice is flipped as a user click, which never starts a countdown.
        llAlwaysAutoPrepare.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(llAlwaysAutoPrepare.getId())) {
                return;
            }
            if (!mCanAlwaysAutoPrepareBtnClick) {
                return;
            }
            if (mIsRequestingPostReady) {
                return;
            }
            if (mIsCountdownWorking) {
                return;
            }
            onChooseAlwaysAutoPrepare(!mAlwaysAutoPrepareChoosed, true);
        });
        tvBackRoom = findViewById(R.id.tv_back_room);
        tvBackRoom.setOnClickListener(view -> {
            if (DisplayUtils.isFastDoubleClickNew(tvBackRoom.getId())) {
                return;
            }
            if (!mCanBackRoomBtnClick) {
                return;
            }
            if (mIsRequestingPostReady) {
                return;
            }
            if (mIsCountdownWorking) {
                return;
            }
            // Free mode has no room to return to, so the page just closes.
            if ("courseReport/battle".equals(route)) {
                // 自由模式直接关闭页面
                finish();
            } else {
                // 返回房间
                YSXJCourseService.getInstance().enterRoom();
            }
        });
    }

    /**
     * Adds one row per report to vUserResultContainer and schedules each row's animations. The bar
     * slide and score count-up start 1 s later and last 4 s, and the stars pop in from 2 s on, one
     * per second. Nothing is drawn if the model, its course or its report list is missing or
     * empty.
     */
    private void showContent(YSXJCourseReportModel ysxjCourseReportModel) {
        tvDanceName.setTypeface(CommonFactory.getCommonTextTypeface(this));

        if (ysxjCourseReportModel == null || ysxjCourseReportModel.course == null || ysxjCourseReportModel.courseReportList == null || ysxjCourseReportModel.courseReportList.size() == 0) {
            LogHelper.i(TAG, "showContent ysxjCourseReportModel == NULL");
            return;
        }
        CourseModel courseModel = ysxjCourseReportModel.course;
        final List<ReportModel> courseReportList = ysxjCourseReportModel.courseReportList;
        // 课程图片模糊后作为背景展示
        ImageManager.loadBlur(this, courseModel.image.url, ivDanceCover);

        String danceName = courseModel.courseName;
        if (!TextUtils.isEmpty(danceName)) {
            tvDanceName.setText(danceName);
        }
        // Each segment is worth 100, so three segments give fullMarks 300.
        if (courseModel.danceGroove != null && courseModel.danceGroove.size() > 0) {
            // 每个舞段满分100
            fullMarks = courseModel.danceGroove.size() * 100;
        }

        // Sorted by the ordering ReportModel defines. The first row after sorting gets the crown
        // and rank 1.
        Collections.sort(courseReportList);
        int courseReportListSize = courseReportList.size();
        for (int i = 0; i < courseReportListSize; i++) {
            final ReportModel reportModel = courseReportList.get(i);
            // A null entry ends the loop, so the rows after it are not drawn.
            if (reportModel == null) {
                return;
            }
            final float courseScore = reportModel.courseScore;
            float percent = 0F;
            if (fullMarks > 0) {
                // Example: a score of 150 out of 300 gives 0.5, which getStarCount maps to 3 stars
                // and the bar sizes to 250 dp.
                percent = courseScore / fullMarks; // 得分占满分的比例
            }
            final int finalStarCount = getStarCount(percent);
            // Truncated to whole dp.
            final int progressDP = (int) (percent * MAX_LENGTH_DP);

            // Inflated without a parent, then added to the container just below.
            View childView = LayoutInflater.from(this).inflate(R.layout.item_ysxj_user_report, null);
            RelativeLayout vProgress = childView.findViewById(R.id.v_progress);
            final TextView tvScore = childView.findViewById(R.id.tv_user_score);
            TextView tvUserName = childView.findViewById(R.id.tv_user_name);
            // 进度条容器
            RelativeLayout llProgressContainer = childView.findViewById(R.id.v_user_progress_container);
            LinearLayout llStarContainer = childView.findViewById(R.id.v_user_star_container);
            final ImageView ivWLQK = childView.findViewById(R.id.iv_user_wlqk);
            TextView tvUserRank = childView.findViewById(R.id.tv_user_rank);
            ImageView ivUserCrown = childView.findViewById(R.id.iv_user_crown);
            vUserResultContainer.addView(childView);

            if (i == 0) {
                ivUserCrown.setVisibility(View.VISIBLE);
            } else {
                ivUserCrown.setVisibility(View.GONE);
            }

            // 显示第几名
            tvUserRank.setTypeface(CommonFactory.getCommonTextTypeface(this));
            tvUserRank.setText((i + 1) + ".");

            // 显示星级个数
            for (int starIndex = 0; starIndex < finalStarCount; starIndex++) {
                // Stars are added invisible here, so the delayed reveal only has to show and
                // animate them.
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.ysxj_star);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtils.dp2px(this, 11), DisplayUtils.dp2px(this, 11)));
                llStarContainer.addView(imageView);
                imageView.setVisibility(View.INVISIBLE);
            }

            // 动画开始前隐藏进度条
            llProgressContainer.setVisibility(View.INVISIBLE);

            if (reportModel.user != null) {
                if (!TextUtils.isEmpty(reportModel.user.userName)) {
                    tvUserName.setText(reportModel.user.userName);
                }
                final CircleImageView ivUserAvatar = childView.findViewById(R.id.iv_user_avatar);
                if (!TextUtils.isEmpty(reportModel.user.avatarUrl)) {
                    ImageManager.load(this, reportModel.user.avatarUrl, ivUserAvatar);
                } else {
                    ivUserAvatar.setImageResource(R.drawable.avatar_male);
                }

                if (reportModel.danceCompleteInfo != null) {
                    // Border and bar color apply only when danceCompleteInfo is present.
                    // playerColor must be a hex color without the leading #, because
                    // Color.parseColor rejects other strings.
                    ivUserAvatar.setBorderWidth(DisplayUtils.dp2px(this, 2));
                    // 头像设置颜色 进度条设置颜色 和渐变色 0透明 1深色
                    ivUserAvatar.setBorderColor(Color.parseColor("#" + reportModel.danceCompleteInfo.playerColor));
                    vProgress.setBackground(getGridientShape("#" + reportModel.danceCompleteInfo.playerColor));
                }
            }

            // 得分向上取整
            int courseScoreInt = (int) Math.ceil(courseScore);
            // 右侧
            tvScore.setText(String.valueOf(courseScoreInt));
            // The bar gets its final width now and is hidden until the slide starts; the animation
            // only moves its container. The score label first shows the value rounded up (149.2
            // shows as 150), the count-up then truncates, and onFinish puts the rounded value
            // back.
            int currentWidth = DisplayUtils.dp2px(BizApplication.getInstance(), progressDP);
            //实例化布局参数
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vProgress.getLayoutParams();
            layoutParams.width = currentWidth;
            vProgress.setLayoutParams(layoutParams);

            //延迟一秒 执行
            UIHandler.postDelayed(1000, new Runnable() {
                @Override
                public void run() {
                    // Slides the container from one bar width off to the left to 20 dp right over
                    // 4 s, in step with the score count-up.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(llProgressContainer, "translationX", -currentWidth, DisplayUtils.dp2px(BizApplication.getInstance(), 20));
                    animator.setDuration(4000);
                    animator.start();
                    llProgressContainer.setVisibility(View.VISIBLE);

                    CountDownHelper countDownHelper = new CountDownHelper();
                    countDownHelper.start(4000, 1, new CountDownHelper.CountDownListener() {

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Linear count-up: with 1000 ms left of 4000 and a score of 150, this
                            // is 0.75 × 150 = 112.5, shown as 112.
                            final float currentScore = (1 - millisUntilFinished / 4000.0F) * reportModel.courseScore;
                            // The text change is posted to the UI handler before touching the
                            // view.
                            UIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvScore.setText(String.valueOf((int) currentScore));
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            // 显示最终得分
                            tvScore.setText(String.valueOf(courseScoreInt));
                            // Only rows flagged dancingQueen get the badge, revealed with a 1 s
                            // pulse up to 1.5× and back.
                            if (reportModel.danceCompleteInfo != null && reportModel.danceCompleteInfo.dancingQueen) {
                                UIHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ivWLQK.setVisibility(View.VISIBLE);
                                        //实现放大缩小的动画
                                        AnimatorSet set = new AnimatorSet();
                                        ObjectAnimator animatorX = ObjectAnimator.ofFloat(ivWLQK, "scaleX", 1f, 1.5f, 1f);
                                        ObjectAnimator animatorY = ObjectAnimator.ofFloat(ivWLQK, "scaleY", 1f, 1.5f, 1f);
                                        set.setDuration(1000);
                                        set.playTogether(animatorX, animatorY);
                                        set.start();
                                    }
                                });
                            }
                        }
                    });
                    // Skipped once onStop has set the list to null, so tickers created after that
                    // are not tracked.
                    if (countDownHelperList != null) {
                        countDownHelperList.add(countDownHelper);
                    }
                }
            });

            //延迟两秒 依次显示星星
            UIHandler.postDelayed(2000, new Runnable() {
                @Override
                public void run() {
                    // Star i appears i seconds after this runs, which is 2 + i seconds after
                    // showContent.
                    for (int starIndex = 0; starIndex < llStarContainer.getChildCount(); starIndex++) {
                        final ImageView imageView = (ImageView) llStarContainer.getChildAt(starIndex);
                        imageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setVisibility(View.VISIBLE);
                                //实现放大缩小的动画
                                AnimatorSet set = new AnimatorSet();
                                ObjectAnimator animatorX = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.5f, 1f);
                                ObjectAnimator animatorY = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 1.5f, 1f);
                                set.setDuration(1000);
                                set.playTogether(animatorX, animatorY);
                                set.start();
                            }
                        }, starIndex * 1000);
                    }
                }
            });
        }
    }

    /**
     * 开始循环获取数据
     */
    Timer timer;
    TimerTask timerTask;

    /**
     * Polls getCourseReport once a second on the Timer's own thread, starting immediately. A
     * second call while a Timer already exists does nothing.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    getCourseReport();
                }
            };
            timer.schedule(timerTask, 0, 1000);
        }
    }

    /**
     * Cancels both the Timer and its task and clears the fields, so startTimer can create a fresh
     * pair later.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * 获取舞蹈报告
     * 需要轮询检查，直到拿到结果后停止
     */
    private YSXJCourseReportModel ysxjCourseReportModel;

    /**
     * Runs on every Timer tick, so several requests can be in flight at once. The report field is
     * set only by the first response that has data, a course and a report list.
     */
    private void getCourseReport() {
        HashMap<String, String> params = new HashMap<>();
        YSXJRequest.getInstance().getReportModel(params, new RequestListener<YSXJWSBaseModel<YSXJCourseReportModel>>() {
            @Override
            public void onResponse(YSXJWSBaseModel<YSXJCourseReportModel> result) {
                // An incomplete report keeps polling going; the reason is shown on screen only in
                // debug builds.
                if (ObjectHelper.isIllegal(result) || ObjectHelper.isIllegal(result.data) || ObjectHelper.isIllegal(result.data.courseReportList) || ObjectHelper.isIllegal(result.data.course)) {
                    if (AppManager.isDebug()) {
                        tvError.setVisibility(View.VISIBLE);
                        tvError.setText("onResponse   : getCourseReport onResponse 状态码错误");
                    }
                    return;
                }

                // 获取完报告后关闭轮训
                if (ysxjCourseReportModel != null) {
                    return;
                }
                // Stored before showContent, so any later response hits the check above and is
                // dropped, and the rows are built only once.
                ysxjCourseReportModel = result.data;
                stopTimer();
                showContent(ysxjCourseReportModel);
            }

            @Override
            public void onFailure(final Throwable t) {
                if (AppManager.isDebug()) {
                    tvError.setVisibility(View.VISIBLE);
                    tvError.setText("onFailure Throwable t : " + t.toString());
                }
                // Every failed poll shows a long toast, and polling continues.
                ToastManager.showLengthLong(YSXJReportActivity.this, "getCourseReport onFailure : " + t.toString());
            }
        });

    }

    /**
     * Delivered on the main thread, so the views can be touched; ignored once the page is
     * finishing or destroyed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSXJWebsocketException ex) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (AppManager.isDebug()) {
            tvError.setVisibility(View.VISIBLE);
            tvError.setText("YSXJReportActivity WebsocketException ex : " + (ex.ex == null ? "空" : ex.ex.toString()));
        }
        ToastManager.showLengthLong(this, "YSXJReportActivity WebsocketException ex : " + (ex.ex == null ? "空" : ex.ex.toString()));
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread. The event names a page,
     * and only a match with TAG finishes this one.
     */
    @Subscribe
    public void onEvent(EventBusEvents.YSXJFinishPageEvent event) {
        LogHelper.i("WRTAG", TAG + " " + event.className);
        if (TAG.equals(event.className)) {
            finish();
        }
    }

    /**
     * Left-to-right gradient from transparent to the player's color, with 8 dp corners (16 dp
     * halved), used as the bar background.
     */
    private Drawable getGridientShape(String colorStr) {
        int colorRoundDP = DisplayUtils.dp2px(BizApplication.getInstance(), 16);
        int[] colors = new int[]{Color.TRANSPARENT, Color.parseColor(colorStr)};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);// 创建drawable
        gd.setCornerRadius(colorRoundDP / 2.0f);
        return gd;
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysxj_course_report;
    }

    /**
     * Stops the score tickers and polling when the page leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (countDownHelperList != null) {
            if (!countDownHelperList.isEmpty()) {
                for (int i = 0; i < countDownHelperList.size(); i++) {
                    CountDownHelper countDownHelper = countDownHelperList.get(i);
                    if (countDownHelper != null) {
                        countDownHelper.stop();
                    }
                }
                countDownHelperList.clear();
                // After this the list stays null, so later tickers are neither added nor stopped
                // here.
                countDownHelperList = null;
            }
        }
        // Polling also stops when the page goes to the background. onRestart starts it again on
        // return if the report has not arrived yet.
        stopTimer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Polling resumes only in the room flow and only if no report has been stored; the one-off
        // battle fetch is not repeated.
        if (ysxjCourseReportModel == null && !("courseReport/battle".equals(route) && getIntent().getIntExtra(KEY_COURSEREPORTID, 0) != 0)) {
            startTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending countdown ticks so none runs after the page is gone.
        handler.removeCallbacksAndMessages(null);
        EventBusManager.unregister(this);
    }

    /**
     * In the room flow, Back cancels the countdown and returns to the room through
     * YSXJCourseService instead of closing the page. Skipping super keeps the default back
     * handling from running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("courseReport/battle".equals(route)) {
                // 自由模式直接退出
                return super.onKeyDown(keyCode, event);
            } else {
                // 拦截返回按钮
                cancelCountdown();
                YSXJCourseService.getInstance().enterRoom();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Maps a ratio to 0–5 stars using the stage bounds, with the lower bound inclusive. For
     * example, 0.1 gives 1 star, 0.79 gives 4, and anything at or above 0.8, including values
     * above 1, gives 5.
     */
    private int getStarCount(float percent) {
        int starCount = 0;
        if (percent < stageOne) {
            // 没有星
            starCount = 0;
        } else if (percent >= stageOne && percent < stageTwo) {
            // 获得一颗星
            starCount = 1;
        } else if (percent >= stageTwo && percent < stageThree) {
            // 获得两颗星
            starCount = 2;
        } else if (percent >= stageThree && percent < stageFour) {
            // 获得三颗星
            starCount = 3;
        } else if (percent >= stageFour && percent < stageFive) {
            // 获得四颗星
            starCount = 4;
        } else if (percent >= stageFive) {
            // 获得五颗星
            starCount = 5;
        }
        return starCount;
    }

    /**
     * Sets and stores the auto-prepare choice and updates the check icon. The first time a user
     * ticks it, nothing is stored; the explanation dialog shows instead, and its positive button
     * calls back here with (true, true). That second call passes because the clicked flag was
     * already saved. A countdown starts only for a ticked call that is not a user click.
     */
    private void onChooseAlwaysAutoPrepare(boolean isChoosed, boolean isUserClick) {
        if (!SPManager.getInstance().getBoolean(this, "ysxj_auto_prepare_is_clicked", false)) {
            // 第一次使用该功能
            if (!mAlwaysAutoPrepareChoosed && isUserClick) {
                // 本地未开启该功能，且用户主动点击打钩
                SPManager.getInstance().putBoolean(this, "ysxj_auto_prepare_is_clicked", true);
                showAutoPrepareDesc();
                return;
            }
        }
        mAlwaysAutoPrepareChoosed = isChoosed;
        SPManager.getInstance().putInt(this, "ysxj_always_auto_prepare", mAlwaysAutoPrepareChoosed ? 1 : 0);
        if (mAlwaysAutoPrepareChoosed) {
            if (!isUserClick) {
                // 用户并没有主动点过自动准备模式，则执行当前页面的倒计时逻辑
                startAutoPrepareCountDown();
            }
            ivAlwaysAutoPrepare.setImageResource(R.drawable.icon_ysxj_hook_choosed);
        } else {
            ivAlwaysAutoPrepare.setImageResource(R.drawable.icon_ysxj_hook_unchoosed);
        }
    }

    /**
     * Cancelling leaves the box unticked. The clicked flag is already saved, so the next tick
     * applies directly.
     */
    private void showAutoPrepareDesc() {
        YSXJAlertHelper.showAutoPrepareDesc(this, new AlertManager.AlertListener() {

            @Override
            public void onPositive() {
                onChooseAlwaysAutoPrepare(true, true);
            }

            @Override
            public void onNegative() {
            }

        });
    }

    /**
     * Resets the elapsed time, dims the other buttons and sends the first tick at once. Earlier
     * messages are removed first so two countdowns never run together.
     */
    private void startAutoPrepareCountDown() {
        if (handler != null) {
            mPrepareBtnInCountdown = true;
            setBtnStatus(false);
            curConsumedTimeSecond = 0;
            mIsCountdownWorking = true;
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            Message msg = handler.obtainMessage(MSG_AUTO_PREPARE_COUNTDOWN);
            handler.sendMessage(msg);
        }
    }

    /**
     * Stops the countdown and restores the idle label and full button opacity.
     */
    private void cancelCountdown() {
        if (handler != null) {
            mPrepareBtnInCountdown = false;
            handler.removeMessages(MSG_AUTO_PREPARE_COUNTDOWN);
            mIsCountdownWorking = false;
            tvPrepareNow.setText("立即准备");
            setBtnStatus(true);
        }
    }

    /**
     * Sends the ready signal; on success the service opens the dance page. isOutsideCall separates
     * a countdown expiry (true) from a tap (false), and it only changes the failure toast and
     * whether the label is reset.
     */
    private void postReady(boolean isOutsideCall) {
        mIsRequestingPostReady = true;
        HashMap<String, String> params = new HashMap<>();
        YSXJRequest.getInstance().postReady(params, new RequestListener<YSXJWSBaseModel>() {
            @Override
            public void onResponse(YSXJWSBaseModel result) {
                // 跳转到舞蹈页面
                mIsRequestingPostReady = false;
                YSXJCourseService.getInstance().enterDancePage();
            }

            @Override
            public void onFailure(Throwable t) {
                mIsRequestingPostReady = false;
                setBtnStatus(true);
                if (!isOutsideCall) {
                    ToastManager.show(YSXJReportActivity.this, "【立即准备】失败，请重新点击");
                } else {
                    ToastManager.show(YSXJReportActivity.this, "准备失败，请重试");
                    tvPrepareNow.setText("立即准备");
                }
            }
        });
    }

    /**
     * Only changes opacity, to 0.4 or 1. Clicks are actually blocked by the flags checked in the
     * listeners.
     */
    private void setBtnStatus(boolean enable) {
        if (tvBackRoom != null) {
            tvBackRoom.setAlpha(enable ? 1 : 0.4f);
        }
        if (llAlwaysAutoPrepare != null) {
            llAlwaysAutoPrepare.setAlpha(enable ? 1 : 0.4f);
        }
    }
}
