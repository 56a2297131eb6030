/*
 * Shows the end-of-dance report for a solo dance course: score, grade, judgement counts, calories
 * or rank, a leaderboard, an optional activity entry and a membership product card, and then
 * offers what to dance next. The host stores the report through setData before the view is built.
 * initView then wires the views, asks the server for the next or recommended dances, and fills the
 * screen from the stored report. When the server answers with a dance-menu successor, a one-second
 * main-thread handler counts down and starts it automatically, and every other navigation tap
 * cancels that countdown first. Each way out hands control to YSBSCourseService and then calls
 * release, which stops mirroring and finishes the activity.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.rennorel.android.biz.course.component.justdance.JustDanceReportPageInfoComponent;
import com.rennorel.android.biz.course.component.pay.PayLandDialogFragment;
import com.rennorel.android.biz.course.component.pay.PayStatusListener;
import com.rennorel.android.biz.course.justdance.ProductModel;
import com.rennorel.android.biz.course.justdance.YSJDCommonDialogFragment;
import com.rennorel.android.biz.course.justdance.solo.model.YSJDNextDanceInfo;
import com.rennorel.android.biz.course.model.BillboardItemModel;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizRecordManager;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.FeedbackInfo;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.CloudBasisModel;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.FileManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.LottieManager;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.download.CloudDownLoadListener;
import com.rennorel.android.download.CloudDownLoadManager;
import com.rennorel.android.download.tool.AnalyzeUtils;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSJDCourseReportFragment extends BaseFragment{

    private static final String TAG = YSJDCourseReportFragment.class.getSimpleName();

    /**
     * Dance course statistic info
     */
    private TextView tvCourseName;
    private TextView tvDancer;
    private TextView tvCombo;
    private TextView tvPerfect;
    private TextView tvGood;
    private TextView tvMiss;
    private TextView tvScore;
    private TextView tvKcal;
    private TextView tvLeboNotice;

    /**
     *  Dance course exercise task
     * */
    private TextView tvDanceRankAndExerciseTitle;
    /**
    * 舞单中第几只舞，只在舞单课程显示
    */
    private TextView tvDanceIndex;

    private boolean isSavingScreenVideo = false;
    private boolean isSaveScreenVideoSuccess = false;

    private ImageView ivNewRecord;
    private ImageView ivSaveVideo;
    private ImageView ivLevel;
    private ImageView ivDanceQueen;

    private LottieAnimationView lavRating;
    private LottieAnimationView lavWebEnter;
    private RelativeLayout rvRankList;

    private ImageView ivAgain;
    private List<RelativeLayout> rankItemList;

    private LinearLayout llCourseInfo;
    RelativeLayout rlWelfare;

    private RelativeLayout rlDancerInfo;
    private RelativeLayout rlComboInfo;
    private RelativeLayout rlPerfectInfo;
    private RelativeLayout rlGoodInfo;
    private RelativeLayout rlMissInfo;
    /**
     * Set once in initView from ScreenUtils.isAllScreenDevice; scaleReportInfo sizes the count
     * rows from it, and animatorReportInfo reads it to shrink slide distances on other screens by
     * the same 0.9 factor.
     */
    private boolean isAllScreen;

    /**
     * Dance recommend list
     * */
    private RelativeLayout rlDanceRecommend;
    private LinearLayout llDanceRecommendContainer;
    private TextView tvTipSave;
    /**
     * 系列舞下一只舞
    */
    private RelativeLayout rlDanceMenuNext;
    private LinearLayout llDanceMenuNextContainer;

    private RelativeLayout rlDanceMenuCompleteInfo;
    private RelativeLayout rlDanceMenuNextTitle;
    private View llDanceMenuComplete;
    private TextView tvDanceMenuNextTitle;
    private ImageView ivDanceMenuNextClose;
    private ImageView ivDanceMenuNextContinue;
    private LineCountDownView lineCountDownView;
    /**
     * Card size in pixels for next and recommended dance cards, derived from 165x213 dp with a 10
     * dp right gap; these stay 0 if initView ran without an activity, which
     * buildRecommndOrMemuNextView detects and recomputes.
     */
    private int recommendDanceCardWidth;
    private int recommendDanceCardHeight;
    private int recommendDanceCardMargin;

    /**
     * What value for the countdown tick; onDestroy, startDanceMenuNextCountDown and
     * cancelDanceMenuNextCountdown all remove it, so at most one tick is pending.
     */
    private static final int MSG_DANCE_MENU_NEXT_COUNTDOWN = 123;

    /**
     * The two flags differ: TitleInCountdown means the user has not cancelled, CountdownWorking
     * means a tick is queued, and the handler clears Working when a tick finds TitleInCountdown
     * false.
     */
    private boolean isDanceMenuNextCountdownWorking = false;//系列舞下一只舞倒计时中的标志位
    private boolean isDanceMenuNextTitleInCountdown = false;//系列舞下一只舞title是否正在倒计时中

    /**
     * 整个系列舞倒计时时长
     */
    private int wholeTimeSecond = 8;

    //系列舞下一只舞
    private CourseModel mNextCourseModel = null;


    /**
     * Raw JSON holding missCount, goodCount and perfectCount, set by setData and read only by
     * isDanceComplete to decide whether to ask for feedback.
     */
    private String mDanceCompleteInfo;


    /**
     * Dance course report model
     */
    private DanceReportModel mDanceReportModel;
    /**
     * Entry code from setData, passed unchanged to every YSBSCourseService start call; the value 3
     * also blocks the automatic next-dance countdown.
     */
    private int mEntrance;
    private View rlProductCard;
    private JDReportPageChangeListener mPageChangeListener;

    /**
     * Seconds already elapsed in the countdown; reset to 0 when a countdown starts and raised by
     * one on each tick.
     */
    private int curConsumedTimeSecond;

    /**
     * 每秒更新下一只舞倒计时，结束后进入下一只舞
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Each tick adds one second. With wholeTimeSecond 8, the title reads 8 at start, then
            // 7 down to 1 on ticks 1 to 7, and tick 8 starts mNextCourseModel as a continuous
            // dance and finishes the page. A tick that finds the countdown cancelled resets the
            // title to the start prompt instead of queuing another tick.
            if (msg.what == MSG_DANCE_MENU_NEXT_COUNTDOWN && tvDanceMenuNextTitle != null && mNextCourseModel != null) {
                curConsumedTimeSecond++;
                if (curConsumedTimeSecond < wholeTimeSecond) {
                    int leftTime = wholeTimeSecond - curConsumedTimeSecond;
                    showDanceMenuNextTitle(true, leftTime);
                    if (isDanceMenuNextTitleInCountdown) {
                        isDanceMenuNextCountdownWorking = true;
                        Message nextMsg = handler.obtainMessage(MSG_DANCE_MENU_NEXT_COUNTDOWN);
                        handler.sendMessageDelayed(nextMsg, 1000);
                    } else {
                        isDanceMenuNextCountdownWorking = false;
                        showDanceMenuNextTitle(false, 0);
                    }
                } else {
                    isDanceMenuNextCountdownWorking = false;
                    // The run is marked continuous before starting; a manual tap on the title
                    // starts the same model without setting this flag.
                    YSBSCourseService.getInstance().setJustDanceIsContinuous(true);
                    YSBSCourseService.getInstance().startJustDanceRecommendOrMenuNextWithModel(
                            mNextCourseModel,
                            mEntrance,
                            true
                    );
                    release();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The arguments bundle is empty; report data arrives only through setData, which has to be
     * called before the view is created.
     */
    public static YSJDCourseReportFragment newInstance() {

        Bundle args = new Bundle();

        YSJDCourseReportFragment fragment = new YSJDCourseReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_course_report;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Density is set before super.onCreate so the fragment's views are created under the
        // small-screen custom density.
        ScreenAdaptiveManager.setCustomDensitySmallScreen(getActivity(),true);
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        // Drops any pending tick so the handler cannot start the next dance after the fragment is
        // gone.
        handler.removeMessages(MSG_DANCE_MENU_NEXT_COUNTDOWN);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Only a switch to landscape reapplies the custom density; a portrait change keeps
        // whatever density is current.
        if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE){
            ScreenAdaptiveManager.setCustomDensitySmallScreen(getActivity(),true);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        tvTipSave = view.findViewById(R.id.tv_tip_save);
        // The save-video hint shows only while recording is enabled and the preference is still
        // true; the first tap on save writes false, hiding it on all later reports.
        if(SPManager.getInstance().getBoolean(getActivity(), "ysjd_report_save_video_tip_show", true) && BizRecordManager.isOpen()) {
            tvTipSave.setVisibility(View.VISIBLE);
        } else {
            tvTipSave.setVisibility(View.GONE);
        }

        // Replaces the default 8 seconds with the configured countdown length; this happens before
        // any countdown can start, since the network reply comes later.
        wholeTimeSecond = RobustParser.getInstance().getYSJDNextCountdownTime();

        ivSaveVideo = view.findViewById(R.id.iv_save_video);

        if (getActivity() != null){
            recommendDanceCardWidth = DisplayUtils.dp2px(getActivity(),165);
            recommendDanceCardHeight = DisplayUtils.dp2px(getActivity(),213);
            recommendDanceCardMargin = DisplayUtils.dp2px(getActivity(),10);
        }

        rankItemList = new ArrayList<>();

        tvDanceRankAndExerciseTitle = view.findViewById(R.id.tv_dance_course_rank_title);

        llCourseInfo = view.findViewById(R.id.ll_dance_cource_name);
        tvCourseName = view.findViewById(R.id.tv_dance_course_name);

        ivNewRecord = view.findViewById(R.id.iv_new_record);

        tvDancer = view.findViewById(R.id.tv_dance_course_dancer);
        tvCombo = view.findViewById(R.id.tv_dance_course_combo);
        tvPerfect = view.findViewById(R.id.tv_dance_course_perfect);
        tvGood = view.findViewById(R.id.tv_dance_course_good);
        tvMiss = view.findViewById(R.id.tv_dance_course_miss);

        ivDanceQueen = view.findViewById(R.id.iv_dance_dancing_queen);

        tvScore = view.findViewById(R.id.tv_dance_course_score);
        tvKcal = view.findViewById(R.id.tv_dance_course_kcal);

        ivLevel = view.findViewById(R.id.iv_dance_course_rate);
        lavRating = view.findViewById(R.id.lav_dance_course_rate);

        rvRankList = view.findViewById(R.id.rl_dance_course_rank);

        lavWebEnter = view.findViewById(R.id.lav_h5_enter);
        // A repeat count of -1 is the animator's infinite value, so the activity-entry animation
        // loops once it is loaded.
        lavWebEnter.setRepeatCount(-1);

        ivAgain = view.findViewById(R.id.iv_again);
        tvLeboNotice = view.findViewById(R.id.tv_lebo_notice);
        /**
         * 再跳一次
         */
        ivAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fast double-click guard keyed on the view id; the same pattern opens every tap
                // handler in this class.
                if (DisplayUtils.isFastDoubleClickNew(ivAgain.getId())) {
                    return;
                }

                // The pending auto-start is cancelled first, or a queued tick could launch the
                // next dance after the restart.
                if(isDanceMenuNextCountdownWorking || isDanceMenuNextTitleInCountdown){
                    cancelDanceMenuNextCountdown();
                }
                // Continuous mode is flagged before the same course restarts with the current
                // entrance, then this report closes.
                YSBSCourseService.getInstance().setIsJustDanceContinuousMode(true);

                YSBSCourseService.getInstance().restartJustDanceCourseWithModel(mEntrance);

                release();
        }
        });

        rlWelfare = view.findViewById(R.id.rl_welfare);

        //recommend dance and recommend&menu next
        rlDanceRecommend = view.findViewById(R.id.rl_dance_recommend_list);
        rlDanceMenuNext = view.findViewById(R.id.rl_dance_menu_list);

        rlDanceMenuCompleteInfo = view.findViewById(R.id.rl_dance_menu_list_complete);

        llDanceRecommendContainer = view.findViewById(R.id.ll_dance_recommend_list_container);
        llDanceMenuNextContainer = view.findViewById(R.id.rl_dance_menu_list_container);


        llDanceMenuComplete = view.findViewById(R.id.rl_dance_menu_list_complete_info);
        tvDanceMenuNextTitle = view.findViewById(R.id.tv_dance_menu_list_title);
        ivDanceMenuNextClose = view.findViewById(R.id.iv_dance_menu_list_title_close);
        ivDanceMenuNextContinue = view.findViewById(R.id.iv_dance_menu_list_title_continue);

        rlDanceMenuNextTitle = view.findViewById(R.id.rl_dance_menu_list_title);
        rlDanceMenuNextTitle.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(rlDanceMenuNextTitle.getId())) {
                return;
            }

            // During a countdown the first tap only cancels it and switches the title to the start
            // prompt; a second tap then starts the next dance at once and closes the report.
            if(isDanceMenuNextTitleInCountdown){
                cancelDanceMenuNextCountdown();
            }else {
                if (mNextCourseModel !=null){

                    YSBSCourseService.getInstance().startJustDanceRecommendOrMenuNextWithModel(
                            mNextCourseModel,
                            mEntrance,
                            true
                    );

                    release();
                }
            }
        });

        tvDanceIndex = view.findViewById(R.id.tv_dance_course_index);

        // The five leaderboard rows in rank order; showContent fills them by position from the
        // billboard list.
        RelativeLayout rlRankItem1 = view.findViewById(R.id.rv_item_1);
        RelativeLayout rlRankItem2 = view.findViewById(R.id.rv_item_2);
        RelativeLayout rlRankItem3 = view.findViewById(R.id.rv_item_3);
        RelativeLayout rlRankItem4 = view.findViewById(R.id.rv_item_4);
        RelativeLayout rlRankItem5 = view.findViewById(R.id.rv_item_5);

        rankItemList.add(rlRankItem1);
        rankItemList.add(rlRankItem2);
        rankItemList.add(rlRankItem3);
        rankItemList.add(rlRankItem4);
        rankItemList.add(rlRankItem5);

        ImageView ivBack = view.findViewById(R.id.iv_dance_course_report_exit);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (DisplayUtils.isFastDoubleClickNew(ivBack.getId())) {
                    return;
                }

                // The countdown is cancelled before handing exit to the host, so no tick can start
                // another dance meanwhile.
                if(isDanceMenuNextCountdownWorking || isDanceMenuNextTitleInCountdown){
                    cancelDanceMenuNextCountdown();
                }

                if(mPageChangeListener!=null){
                    mPageChangeListener.exitDanceCourse();
                }

            }
        });

        ImageView ivShare = view.findViewById(R.id.iv_share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(ivShare.getId())) {
                    return;
                }

                // Opening the share page stops the auto-start rather than pausing it; nothing in
                // this class restarts it afterwards.
                if(isDanceMenuNextCountdownWorking || isDanceMenuNextTitleInCountdown){
                    cancelDanceMenuNextCountdown();
                }

                if(mPageChangeListener!=null){
                    mPageChangeListener.onShowSharePage();
                }

            }
        });

        rlDancerInfo = view.findViewById(R.id.rv_dance_course_dancer);
        rlComboInfo = view.findViewById(R.id.rv_dance_course_combo);
        rlPerfectInfo = view.findViewById(R.id.rv_dance_course_perfect);
        rlGoodInfo = view.findViewById(R.id.rv_dance_course_good);
        rlMissInfo = view.findViewById(R.id.rv_dance_course_miss);


        // Rows shrink by successive powers of 0.9, each anchored at its top-left. The value one
        // call returns is the empty band under that row, and the next call subtracts it from its 5
        // dp top margin. At density 2 on a full-screen device the row height is 48 px. Combo
        // returns 5, so Perfect gets margin 10-5=5 and returns 9. Good then gets 1 and returns 13,
        // and Miss gets -3, which keeps every visible gap at 10 px.
        int startMargin = 0;
        isAllScreen = ScreenUtils.isAllScreenDevice(getContext());
        startMargin = scaleReportInfo(rlDancerInfo,1F,startMargin,isAllScreen);
        startMargin = scaleReportInfo(rlComboInfo,0.9F,startMargin,isAllScreen);
        startMargin = scaleReportInfo(rlPerfectInfo,0.80999994F,startMargin,isAllScreen);
        startMargin = scaleReportInfo(rlGoodInfo,0.7289999F,startMargin,isAllScreen);
        scaleReportInfo(rlMissInfo,0.6560999F,startMargin,isAllScreen);

        ViewHelper.setTextFontType(tvScore);

        // The current course is captured once for the save-video handler, while the purchase
        // callback reads the service again.
        final CourseModel finalModel = YSBSCourseService.getInstance().currentCourse();

        if (finalModel!=null){
            // Asynchronous: the reply may arrive after showContent below, and it fills the dance
            // index label and the next or recommended cards.
            getRecommendOrMenuNextDanceInfo(
                    YSBSCourseService.getInstance().getDanceMenuId(),
                    finalModel.courseId);
        }

        rlProductCard = view.findViewById(R.id.rl_course_report_product_card);

        // setData has to have run before this point, as the report and its dancePrivilegeProduct
        // are read directly here.
        showContent(mDanceReportModel);
        showMenuDanceCompleteInfo(mDanceReportModel);
        showProductCard(mDanceReportModel.dancePrivilegeProduct);

        if(BizRecordManager.isOpen()) {
            ivSaveVideo.setVisibility(View.VISIBLE);
        }else {
            ivSaveVideo.setVisibility(View.GONE);
        }

        // The tap does nothing without a course or a portrait course video. The countdown is
        // cancelled unconditionally, and the recording screen opens only if
        // BizRecordManager.recordCheck passes; otherwise a toast is shown.
        ivSaveVideo.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(ivSaveVideo.getId())) {
                return;
            }

            if(finalModel == null){
                return;
            }

            if(finalModel.portraitCourseVideo == null) {
                return;
            }

            if(tvTipSave.getVisibility() == View.VISIBLE) {
                SPManager.getInstance().putBoolean(getActivity(), "ysjd_report_save_video_tip_show", false);
                tvTipSave.setVisibility(View.GONE);
            }

            //取消下一只舞倒计时
            cancelDanceMenuNextCountdown();

            if(BizRecordManager.recordCheck()) {
                YSJDRecordActivity.start(getActivity(), finalModel.portraitCourseVideo.url, finalModel.portraitCourseVideo.duration);
            }else{
                ToastManager.show(getActivity(),getString(R.string.ysjd_record_check_error));
            }
        });
    }
    /**
     * 通过课程id获得推荐的系列舞信息或舞单下一只舞信息
     * danceMenuId
     * courseId
     */

    final void getRecommendOrMenuNextDanceInfo(int danceMenuId,int courseId){

        // Non-positive course ids send no request, so neither card section is filled.
        if (courseId <= 0){
            return;
        }

        Map<String,String> params = BizCommonFieldMap.buildCommonFieldMap();
        // danceMenuId is added only when positive, so a course outside a menu sends just courseId
        // and nextCount.
        if (danceMenuId > 0 ){

            params.put("danceMenuId",String.valueOf(danceMenuId));
        }

        params.put("courseId",String.valueOf(courseId));
        params.put("nextCount","3");

        BizRequest.getInstance().getJDNextCourseInfo(params,new RequestListener<BaseModel<YSJDNextDanceInfo>>(){

            @Override
            public void onResponse(BaseModel<YSJDNextDanceInfo> danceInfo) {

                // A null response, a response the model marks illegal, or illegal data are all
                // dropped silently, as are failures, leaving the screen as it was.
                if (ObjectHelper.isIllegal(danceInfo)){
                    return;
                }

                if (danceInfo.isIllegal()){
                    return;
                }

                if (ObjectHelper.isIllegal(danceInfo.data)){
                    return;
                }

                showDanceIndexInfo(danceInfo.data);

                showRecommendOrMenuNextDanceDetail(danceInfo.data);
            }

            @Override
            public void onFailure(Throwable throwable) {

            }
        });

    }

    /**
     * 显示单支舞信息
     * @param danceInfo
     */
    private void showContent(DanceReportModel danceInfo){

        if (getActivity() == null){
            return;
        }

        // Feedback is offered only for an incomplete dance, below 70% of the groove count as
        // computed by isDanceComplete, and at most once per day. The stored day value is compared
        // with DateHelper.getCurrentDay and rewritten after the dialog is shown.
        if(!isDanceComplete(mDanceCompleteInfo, 0.7F)) {
            long lastTimestamp = SPManager.getInstance().getLong(BizApplication.getInstance(), "ysjd_course_report_feed_back_once_a_day", 0);
            LogHelper.i(TAG, "ysjd_course_report_feed_back_once_a_day: " + lastTimestamp + " DateHelper.getCurrentDay(): " + DateHelper.getCurrentDay());
            long currentTimestamp = DateHelper.getCurrentDay(); //给当天初始毫秒数
            if(lastTimestamp != currentTimestamp) {
                showFeedbackDialog();
                SPManager.getInstance().putLong(BizApplication.getInstance(), "ysjd_course_report_feed_back_once_a_day", DateHelper.getCurrentDay());//更新最新记录
            }
        }

        // ivAgain is only ever made visible here; when the config hides restart, the layout's own
        // visibility stays.
        if (!RobustParser.getInstance().canJustDanceRestartHidden()){
            ivAgain.setVisibility(View.VISIBLE);
        }

        dealActivities(danceInfo.activityEntryUrl,danceInfo.skipUrl);

        tvCourseName.setText(danceInfo.courseReport.courseName);

        tvDancer.setText(String.valueOf(danceInfo.courseReport.danceCompleteInfo.dancerCount));
        tvCombo.setText(String.valueOf(danceInfo.courseReport.danceCompleteInfo.comboCount));
        tvPerfect.setText(String.valueOf(danceInfo.courseReport.danceCompleteInfo.perfectCount));
        tvGood.setText(String.valueOf(danceInfo.courseReport.danceCompleteInfo.goodCount));
        tvMiss.setText(String.valueOf(danceInfo.courseReport.danceCompleteInfo.missCount));

        // The score rounds up, so 87.2 shows as 88.
        tvScore.setText(String.valueOf((int) Math.ceil(danceInfo.courseReport.courseScore)));

        showDanceQueen(danceInfo.courseReport.danceCompleteInfo.dancingQueen, ivDanceQueen);

        showLevel(ivLevel, danceInfo.courseReport.grading);

        // The grade badge pops from scale 1.5 to 0.8 to 1.2 to 1 over one second, on X and Y
        // together.
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(ivLevel, "scaleX", 1.5f, 0.8f, 1.2f, 1f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(ivLevel, "scaleY", 1.5f, 0.8f, 1.2f, 1f);
        set.setDuration(1000);
        set.play(scaleXAnim).with(scaleYAnim);
        set.start();

        // The course name slides 40 dp after a 500 ms delay. The five count rows follow at 0, 200,
        // 400, 600 and 800 ms, 300 ms each, and all but the dancer row shorten their slide on
        // non-full-screen devices.
        animatorReportInfo(llCourseInfo,500,500,false,40,null);
        animatorReportInfo(rlDancerInfo,0,300,false,16,null);
        animatorReportInfo(rlComboInfo,200,300,true,16,null);
        animatorReportInfo(rlPerfectInfo,400,300,true,16,null);
        animatorReportInfo(rlGoodInfo,600,300,true,16,null);
        animatorReportInfo(rlMissInfo,800,300,true,16,new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Grades S and A get the bright row background; any other grade, including null, gets the
        // other one.
        if(danceInfo.courseReport != null) {
            showInfoBg(rlDancerInfo, rlComboInfo, rlGoodInfo, rlMissInfo, rlPerfectInfo, danceInfo.courseReport.grading);
        }

        // Two layouts. With today-data on, tvKcal carries the current rank and a child component
        // renders the summary. Otherwise tvKcal carries calories truncated to whole kilocalories,
        // and the leaderboard with the new-record badge is shown.
        if (RobustParser.getInstance().getDanceReportTodayDataIsOpen()){
            tvKcal.setText(danceInfo.courseReport.currentRank+"排名");
            tvDanceRankAndExerciseTitle.setText(BizApplication.getInstance().getResources().getString(R.string.ysjd_course_report_exercise_title));
            JustDanceReportPageInfoComponent component = new JustDanceReportPageInfoComponent();
            component.setData(danceInfo);
            component.add(getChildFragmentManager(),R.id.rl_dance_report_info_conclusion);
        }else {
            tvKcal.setText((int) danceInfo.courseReport.caloriesConsumed + "千卡");

            rvRankList.setVisibility(View.VISIBLE);
            showNewRecord(ivNewRecord, danceInfo.courseReport.recordBreaking);
            // Fill ranking item
            if (danceInfo.billboard == null) {
                return;
            }
            // Entry i goes to row i of the five rows collected in initView.
            for (int i = 0; i<danceInfo.billboard.size(); i++){
                fillItemInfo(danceInfo.billboard.get(i), rankItemList.get(i));
            }
        }
    }
    /**
     * 显示是第几只舞
     * @param danceInfo
     */
    private void showDanceIndexInfo(YSJDNextDanceInfo danceInfo){

        if (getActivity() == null){
            return;
        }

        // The index label appears only for a dance-menu course, decided from the service's current
        // menu id rather than from the reply.
        if (YSBSCourseService.getInstance().getDanceMenuId() > 0){//舞单课程
            tvDanceIndex.setVisibility(View.VISIBLE);
            String danceIndexStr = String.valueOf(danceInfo.currentDanceIndex);
            String danceIndexInfo = "("+danceIndexStr+"/"+danceInfo.totalDanceCount+")";
            SpannableString mSpannableString = new SpannableString(danceIndexInfo);

            //设置颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
            // Only the current index is recoloured. For (3/10) the span covers characters 1 up to
            // 2, the digit 3, and leaves the brackets, slash and total in the view's own colour.
            mSpannableString.setSpan(colorSpan, 1, danceIndexStr.length()+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            tvDanceIndex.setText(mSpannableString);
        }else {
            tvDanceIndex.setVisibility(View.GONE);
        }
    }

    /**
     * 显示舞单课程完成信息，课程报告中使用
     * @param danceInfo1
     */
    private void showMenuDanceCompleteInfo(DanceReportModel danceInfo1){
        if (llDanceMenuComplete == null || rlDanceMenuCompleteInfo == null){
            return;
        }

        if (getActivity() == null){
            return;
        }

        // Run totals appear only when the report marks this as the last dance; otherwise the block
        // is hidden.
        if (danceInfo1 !=null && danceInfo1.lastDance){//如果是run的最后一只舞
            rlDanceMenuCompleteInfo.setVisibility(View.VISIBLE);

            TextView tvCompleteCount = llDanceMenuComplete.findViewById(R.id.tv_dance_menu_complete_count);
            TextView tvCourseTime = llDanceMenuComplete.findViewById(R.id.tv_course_time);
            TextView tvCourseKcal = llDanceMenuComplete.findViewById(R.id.tv_course_kcal);

            ViewHelper.setTextFontType(tvCompleteCount);
            ViewHelper.setTextFontType(tvCourseTime);
            ViewHelper.setTextFontType(tvCourseKcal);

            tvCompleteCount.setText(String.valueOf(danceInfo1.finishDanceCount));
            tvCourseTime.setText(String.valueOf(danceInfo1.totalDanceMinutes));
            // Total calories are truncated, not rounded.
            tvCourseKcal.setText(String.valueOf((int)danceInfo1.totalCalorie));
        }else {
            rlDanceMenuCompleteInfo.setVisibility(View.GONE);
        }

    }

    /**
     * 产品卡片
     * @param warfare 舞蹈会员产品
     */
    private void showProductCard(final ProductModel warfare) {

        // A missing activity or an illegal product hides the whole welfare area and logs the
        // reason.
        if (getActivity() == null || ObjectHelper.isIllegal(warfare)){
            AliLogManager.loge(TAG,"ProductModel == null");

            rlWelfare.setVisibility(View.GONE);
            return;
        }

        boolean isShow  = YSBSCourseService.getInstance().getIsJustDanceFinish();
        // The card needs the dance to be finished and a start entrance other than 1; both values
        // are read from YSBSCourseService at the moment the report is built.
        boolean isShowMember = YSBSCourseService.getInstance().getDanceCourseStartEntrance()!=1;

        if (isShow && isShowMember) {

            rlWelfare.setVisibility(View.VISIBLE);

            TextView tvWarfareMoney = rlProductCard.findViewById(R.id.tv_course_report_product_card_money);
            TextView tvWarfareUnitName = rlProductCard.findViewById(R.id.tv_course_report_product_card_unit_name);
            final TextView tvWarfareGuide = rlProductCard.findViewById(R.id.tv_course_report_product_card_guide);
            final TextView tvWarfareChooseOther = rlProductCard.findViewById(R.id.tv_course_report_product_card_choose_other);
            final RelativeLayout rlWarfareBuy = rlProductCard.findViewById(R.id.rl_course_report_product_card_buy);
            //其他会员服务

            tvWarfareChooseOther.setOnClickListener(view -> {
                if (DisplayUtils.isFastDoubleClickNew(tvWarfareChooseOther.getId())){
                    return;
                }

                YSJDPayActivity.start(getContext(), 3);
            });

            // Tapping anywhere on the card opens the pay dialog with scene 8; the double-click
            // guard reuses the buy button's id, so card taps share that throttle.
            rlProductCard.setOnClickListener(view -> {
                if (DisplayUtils.isFastDoubleClickNew(rlWarfareBuy.getId())) {
                    return;
                }
                PayLandDialogFragment payDialog = new PayLandDialogFragment();
                payDialog.setData(warfare, 8);
                payDialog.show(Objects.requireNonNull(getFragmentManager()), PayLandDialogFragment.class.getSimpleName());
                payDialog.setPayStatusListener(new PayStatusListener() {
                    @Override
                    public void onSuccess(int scene, ProductModel productInfo) {
                        // The purchase is tracked only when the callback reports the same scene
                        // the dialog was opened with.
                        if (scene == 8){
                            try {
                                JSONObject properties = new JSONObject();
                                properties.put("extraInfo", productInfo.productTrackingName);
                                properties.put("totalFee", productInfo.price);
                                properties.put("scene", "舞蹈报告页");
                                GIOManager.track("client_buy_dancevip",properties);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // hidden product card when product pay success
                        if (rlWelfare != null){
                            rlWelfare.setVisibility(View.GONE);
                        }
                        ScreenAdaptiveManager.setCustomDensitySmallScreen(getActivity(),true);
                        YSJDCommonDialogFragment commonDialogFragment = new YSJDCommonDialogFragment();
                        commonDialogFragment.show(getChildFragmentManager(),YSJDCommonDialogFragment.class.getSimpleName());

                        CourseModel finalModel = YSBSCourseService.getInstance().currentCourse();

                        if (finalModel!=null){
                            getRecommendOrMenuNextDanceInfo(
                                    YSBSCourseService.getInstance().getDanceMenuId(),
                                    finalModel.courseId);
                        }

                    }

                    @Override
                    public void onFailure() {

                    }
                });

            });

            // The price is divided by 100 before NumberFormat.tripZeros strips trailing zeros, and
            // the unit name follows after a slash.
            String price = String.format("¥%s", NumberFormat.tripZeros(warfare.price/100));
            String unitName = String.format("/%s", warfare.productUnitName);
            tvWarfareMoney.setText(price);
            tvWarfareUnitName.setText(unitName);

            tvWarfareGuide.setText(warfare.guideContent);

        } else {
            AliLogManager.loge(TAG,"getIsJustDanceFinish() == "+YSBSCourseService.getInstance().getIsJustDanceFinish());
            AliLogManager.loge(TAG,"getIsJustDanceContinuousMode() == "+(YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 1));
            rlWelfare.setVisibility(View.GONE);
        }
    }


    /**
     * 显示推荐或系列舞下一只舞详情
     * @param danceInfo 推荐的舞
     */
    private void showRecommendOrMenuNextDanceDetail(YSJDNextDanceInfo danceInfo){
        if (rlDanceMenuNext == null || rlDanceRecommend == null){
            return;
        }

        if (getActivity() == null){
            return;
        }

        List<CourseModel> nextCourseList = danceInfo.nextCourseList;//舞单下一只舞
        List<CourseModel> recommendedDanceCourseList = danceInfo.recommendedDanceCourse;//推荐舞种

        // Recommendations win. A non-empty recommended list hides the menu-next section and clears
        // the continuous flag, and the next-course list is used only when there are no
        // recommendations.
        if (recommendedDanceCourseList == null || recommendedDanceCourseList.size() ==0){

            rlDanceRecommend.setVisibility(View.GONE);

            if (nextCourseList != null && nextCourseList.size() > 0){//舞单下一只舞信息
                // The first next course is the one the countdown and the title act on, even if its
                // card is skipped later for danceStatus 0.
                mNextCourseModel = nextCourseList.get(0);
                buildRecommndOrMemuNextView(llDanceMenuNextContainer,nextCourseList,true);

                if (mNextCourseModel !=null){

                    // The title bar keeps its space but stays invisible unless the next dance has
                    // danceStatus 1, so neither a countdown nor a title tap happens for other
                    // statuses.
                    if (mNextCourseModel.danceStatus != 1){
                        rlDanceMenuNextTitle.setVisibility(View.INVISIBLE);
                    }else {
                        rlDanceMenuNextTitle.setVisibility(View.VISIBLE);

                        boolean isString = YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2;
                        boolean isJdStartByMemu = YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu();

                        //solo 或所有开始是否由舞单开始
                        boolean juhJdCountShow = isString && isJdStartByMemu;
                        boolean isLeboCourse = BizCache.getInstance().isLeboMirror();

                        // For a mirrored course the notice shows while the stored count is 0 to 3,
                        // so on at most four reports, and the count is written back one higher
                        // each time.
                        if (isLeboCourse) {
                            int noticeCount = SPManager.getInstance().getInt(BizApplication.getInstance(), "lebo_notice",0);
                            if (noticeCount <= 3){
                                if (tvLeboNotice != null){
                                    tvLeboNotice.setVisibility(View.VISIBLE);
                                }

                                noticeCount++;
                                SPManager.getInstance().updateKeyCount(BizApplication.getInstance(), "lebo_notice", noticeCount);
                            }
                        }

                        boolean isFinished = false;
                        if (getActivity() != null) {
                            // isFinished comes from the hosting activity's serialized string map
                            // extra named data; without the map or the key it stays false.
                            Map<String, String> map = (Map<String, String>) getActivity().getIntent().getSerializableExtra("data");
                            if (map != null) {
                                isFinished = ("true".equals(map.get("isFinished")));
                            }
                        }

                        // Auto-advance needs all four conditions: entrance not 3, the activity
                        // reporting isFinished, not both start entrance 2 and a menu-started
                        // process, and no mirroring. Otherwise the title shows the start prompt
                        // and waits for a tap.
                        if (mEntrance != 3 && isFinished && !juhJdCountShow && !isLeboCourse) {
                            //开启倒计时进入下一只舞
                            startDanceMenuNextCountDown();

                            //倒计时预览图开始播放
                            if (lineCountDownView != null){
                                // The progress line on the first built card runs for the same
                                // total time, given in milliseconds.
                                lineCountDownView.setVisibility(View.VISIBLE);
                                lineCountDownView.startCountdown(wholeTimeSecond*1000);
                            }
                        }else {
                            showDanceMenuNextTitle(false, 0);
                        }
                    }
                }

                rlDanceMenuNext.setVisibility(View.VISIBLE);
            }else {
                rlDanceMenuNext.setVisibility(View.GONE);
            }

        }else {
            YSBSCourseService.getInstance().setJustDanceIsContinuous(false);
            rlDanceMenuNext.setVisibility(View.GONE);
            buildRecommndOrMemuNextView(llDanceRecommendContainer,recommendedDanceCourseList,false);
            rlDanceRecommend.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 切换title显示
     * @param isCountDownInfo
     */
    private void showDanceMenuNextTitle(boolean isCountDownInfo, int countDownSecond) {
        if (getActivity() == null){
            return;
        }

        // Countdown mode shows the close icon and the seconds left, and prompt mode shows the
        // continue icon; visibility is changed only when it differs from the wanted state.
        if (isCountDownInfo){
            if (ivDanceMenuNextContinue.getVisibility() != View.GONE){//倒计时
                ivDanceMenuNextContinue.setVisibility(View.GONE);
            }
            if (ivDanceMenuNextClose.getVisibility() != View.VISIBLE){
                ivDanceMenuNextClose.setVisibility(View.VISIBLE);
            }

            tvDanceMenuNextTitle.setText(String.format(getActivity().getResources().getString(R.string.ysjd_course_report_dance_menu_list_count_down),countDownSecond));
        }else {
            if (ivDanceMenuNextContinue.getVisibility() != View.VISIBLE){
                ivDanceMenuNextContinue.setVisibility(View.VISIBLE);
            }
            if (ivDanceMenuNextClose.getVisibility() != View.GONE){
                ivDanceMenuNextClose.setVisibility(View.GONE);
            }

            tvDanceMenuNextTitle.setText(getActivity().getResources().getString(R.string.ysjd_course_report_dance_menu_list_start_next_dance));
        }
    }

    /**
     * title更新倒计时信息
     */
    private void startDanceMenuNextCountDown(){
        // There is nothing to count down to without a next course.
        if (handler == null || mNextCourseModel == null){
            return;
        }

        isDanceMenuNextTitleInCountdown = true;

        // The full length shows at once and the first tick comes one second later, so a length of
        // 8 displays 8 immediately.
        int leftTime = wholeTimeSecond;
        showDanceMenuNextTitle(true,leftTime);

        curConsumedTimeSecond = 0;//从0开始

        //handle 1秒后触发
        isDanceMenuNextCountdownWorking = true;
        // Removing first keeps a single tick chain even if this is called twice.
        handler.removeMessages(MSG_DANCE_MENU_NEXT_COUNTDOWN);
        Message msg = handler.obtainMessage(MSG_DANCE_MENU_NEXT_COUNTDOWN);
        handler.sendMessageDelayed(msg,1000);

    }

    /**
     * 取消系列舞下一只舞倒计时
     */
    private void cancelDanceMenuNextCountdown(){
        if (handler == null || mNextCourseModel == null){
            return;
        }
        // Both flags are cleared and the tick removed, then the title returns to the start prompt
        // and the first card's progress line is stopped and hidden.
        isDanceMenuNextTitleInCountdown = false;
        handler.removeMessages(MSG_DANCE_MENU_NEXT_COUNTDOWN);
        isDanceMenuNextCountdownWorking = false;
        showDanceMenuNextTitle(false,0);

        //倒计时预览图停止播放
        if (lineCountDownView != null){
            lineCountDownView.stopCountdown();

            lineCountDownView.setVisibility(View.GONE);
        }
    }


    /**
     * 加入容器
     * @param container
     * @param list
     * @param isRun 是否为舞单下一只舞
     */
    private void buildRecommndOrMemuNextView(LinearLayout container, List<CourseModel> list, boolean isRun){
        if (getActivity() == null || container == null){
            return;
        }

        // Recomputed here when initView had no activity and left these at 0.
        if (recommendDanceCardWidth ==0 || recommendDanceCardHeight == 0 || recommendDanceCardMargin == 0) {
            recommendDanceCardWidth = DisplayUtils.dp2px(getActivity(),165);
            recommendDanceCardHeight = DisplayUtils.dp2px(getActivity(),213);
            recommendDanceCardMargin = DisplayUtils.dp2px(getActivity(),10);
        }

        // Clearing also forgets the old progress line, so it will point at the first card shown
        // from this list.
        container.removeAllViews();//先清空
        lineCountDownView = null;

        for (int i = 0; i <list.size(); i++) {

            final CourseModel model = list.get(i);

            if (model == null){
                continue;
            }

            // Courses with danceStatus 0 get no card at all.
            if(model.danceStatus == 0) {
                continue;
            }

            // The card is inflated without a parent, so its root layout attributes are dropped;
            // the explicit LinearLayout params supply the card size and the right gap.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_ysjd_recommend_dance_item,null);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(recommendDanceCardWidth,recommendDanceCardHeight);
            layoutParams.setMargins(0,0,recommendDanceCardMargin,0);
            view.setLayoutParams(layoutParams);

            TextView tvCourseName = view.findViewById(R.id.tv_item_course_name);
            TextView tvCompleteNum =  view.findViewById(R.id.tv_course_complete_num);
            TextView tvCourseTime = view.findViewById(R.id.tv_item_course_time);
            TextView tvCourseKcal = view.findViewById(R.id.tv_item_course_kcal);
            TextView tvCourseDifficulty = view.findViewById(R.id.tv_course_difficulty);
            ImageView ivCourseUnLock = view.findViewById(R.id.iv_course_unlock);
            ImageView ivCourseVip = view.findViewById(R.id.iv_course_vip);
            RoundedImageView rvCourseImg = view.findViewById(R.id.iv_item_course_image);

            // Only the first shown card's countdown line is kept for the countdown code.
            if (lineCountDownView == null){
                lineCountDownView = view.findViewById(R.id.lcdv_countdown);
            }

            if (model.image != null){
                ImageManager.load(getActivity(),model.image.url,rvCourseImg);
            }

            tvCourseName.setText(model.courseName);
            tvCompleteNum.setText(String.format("%s%s", CommonFactory.getConvertTenThousandNumber(model.completeNumber), getResources().getString(R.string.ysjd_dance_complete_num)));
            tvCourseTime.setText(DateHelper.transform(model.danceDuration));
            // Calories are truncated to int and printed with the default locale, so 123.8 becomes
            // 123kcal.
            tvCourseKcal.setText(String.format(Locale.getDefault(), "%dkcal", (int) model.consumedCalories));

            tvCourseDifficulty.setText(CommonFactory.getDifficultyDanceChineseString(model.difficulty));
            // Badges appear only for VIP courses: status 2 shows the unlock icon and status 1 the
            // VIP icon.
            if(model.vipCourse) {
                if (model.danceStatus == 2) {//2付费
                    ivCourseUnLock.setVisibility(View.VISIBLE);
                } else if (model.danceStatus == 1) {//1免费
                    ivCourseVip.setVisibility(View.VISIBLE);
                }
            }

            view.setOnClickListener(v -> {
                if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
                    return;
                }

                if(isDanceMenuNextCountdownWorking || isDanceMenuNextTitleInCountdown){
                    cancelDanceMenuNextCountdown();
                }

                // Status 2 opens the pay page and keeps the report open. Status 1 starts that
                // course with isRun, which tells menu-next starts apart from recommended ones, and
                // then finishes the page. Any other status only cancels the countdown.
                if(model.danceStatus == 2) {
                    YSJDPayActivity.start(getActivity(), 3);
                    return;
                }else if (model.danceStatus == 1){

                    YSBSCourseService.getInstance().startJustDanceRecommendOrMenuNextWithModel(
                            model,
                            mEntrance,
                            isRun
                    );

                    release();
                }
            });

            container.addView(view);//add

        }
    }

    /**
     * 活动跳转
     * @param activityEntryUrl
     * @param skipUrl
     */
    private void dealActivities(String activityEntryUrl, String skipUrl) {
        // Both the animation archive URL and the target page URL are needed.
        if(TextUtils.isEmpty(activityEntryUrl) || TextUtils.isEmpty(skipUrl)){
            return;
        }

        // The MD5 of skipUrl marks the campaign; a new value resets the show count to 0 and is
        // stored, so each new target gets a fresh count against the limit of 3.
        String lottieZipMD5 = MD5Utils.getMd5Value(skipUrl);
        if(!lottieZipMD5.equals(SPManager.getInstance().getString(BizApplication.getInstance(), "ysjd_course_report_web_enter_url", ""))) {
            SPManager.getInstance().putInt(BizApplication.getInstance(), "just_dance_report_web_enter", 0);//更新最新记录
            SPManager.getInstance().putString(BizApplication.getInstance(), "ysjd_course_report_web_enter_url", lottieZipMD5);
        }

        // Once the count has reached 3, or a tap has set it to its maximum, nothing is downloaded.
        if(SPManager.getInstance().isCountMax(BizApplication.getInstance(), "just_dance_report_web_enter", 3)){
            return;
        }

        List<String> downloadList = new ArrayList<>();
        downloadList.add(activityEntryUrl);

        final CloudDownLoadManager mCloudDownLoadManager = new CloudDownLoadManager(downloadList);
        mCloudDownLoadManager.setListener(new CloudDownLoadListener() {
            @Override
            public void onDownLoadFinish(boolean status) {
                // The download may finish after the page is gone, in which case the listener does
                // nothing.
                if (getActivity() == null) {
                    return;
                }
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (TextUtils.isEmpty(activityEntryUrl)) {
                            return;
                        }
                        CloudBasisModel model = AnalyzeUtils.analyzeUrl(activityEntryUrl);
                        if (ObjectHelper.isIllegal(model)) {
                            return;
                        }

                        String filename = model.filename;

                        // The archive sits at the download root under the parsed filename and is
                        // unpacked into lottie/. The animation is then loaded from json/data.json
                        // with its images/ folder.
                        String lottieDir = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + "lottie" + File.separator;
                        String lottieFile = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + filename; //填写下载zip包的具体地址
                        String dataUrl = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + "lottie" + File.separator + "json" + File.separator;
                        String imagesUrl = FileManager.getDownloadPath(BizApplication.getInstance()) + File.separator + "lottie" + File.separator + "images" + File.separator;
                        boolean isUnzip = FileManager.unzip(lottieDir, lottieFile);
                        if(isUnzip) {
                            FileManager.getLottieResFileList(lottieDir);
                            LottieManager.loadLottie(lavWebEnter, imagesUrl, dataUrl+"data.json");

                            // Only a successful unzip records a showing, so a failed download or
                            // unzip leaves the count unchanged.
                            SPManager.getInstance().updateKeyCount(BizApplication.getInstance(), "just_dance_report_web_enter", 1);//更新记录
                            lavWebEnter.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (DisplayUtils.isFastDoubleClickNew(lavWebEnter.getId())) {
                                        return;
                                    }

                                    if(isDanceMenuNextCountdownWorking || isDanceMenuNextTitleInCountdown){
                                        cancelDanceMenuNextCountdown();
                                    }

                                    // A tap sets the count to its maximum, so the entry is not
                                    // offered on later reports, and then opens skipUrl in the
                                    // in-app web view.
                                    SPManager.getInstance().setCountMax(BizApplication.getInstance(), "just_dance_report_web_enter", 3);//终止显示
                                    if (getActivity() != null) {
                                        BizWebViewActivity.start(getActivity(), skipUrl);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onDownLoadBegin() {

            }

            @Override
            public void onDownLoadFailure() {

            }
        });
        mCloudDownLoadManager.processDownloadLogic();
    }


    /**
     * 显示lottie rank动画
     */
    private void showLevelLottie() {
        // show lottie rating 
        lavRating.setVisibility(View.VISIBLE);
        lavRating.playAnimation();
        // A new listener is added on each call and hides the view on end or cancel; showLevel
        // calls this at most once per report.
        lavRating.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lavRating.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
                lavRating.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Returns the vertical band in pixels that this row leaves empty after scaling, for the next
     * call to subtract. The base size is 160x24 dp, reduced by 0.9 on non-full-screen devices even
     * for an unscaled row. Returns 0 for scale 1 or when there is no activity.
     */
    private int scaleReportInfo(RelativeLayout layout,float scaleRate,int sumMarginTop,boolean isAllScreen){

        if (getActivity() == null){
            return 0;
        }
        
        int originWidth = DisplayUtils.dp2px(getActivity(),160);
        int originHeight =  DisplayUtils.dp2px(getActivity(),24);

        if (!isAllScreen){
            ViewGroup.LayoutParams params = layout.getLayoutParams();
            originWidth = Math.round(originWidth*0.9f);
            originHeight = Math.round(originHeight*0.9f);
            params.width = originWidth;
            params.height = originHeight;
            layout.setLayoutParams(params);
        }

        if ( scaleRate == 1F){
            return 0;
        }

        // The pivot is at the top-left, so shrinking pulls in the right and bottom edges and keeps
        // the top edge aligned.
        layout.setPivotX(0F);
        layout.setPivotY(0F);
        layout.setScaleX(scaleRate);
        layout.setScaleY(scaleRate);

        //每个margin间隔
        int singleMarginTop = DisplayUtils.dp2px(getActivity(),5);

        // New LinearLayout params replace the old ones and drop any other margins the row had; the
        // layout box keeps full size while the drawn row is smaller.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(originWidth,originHeight);
        // This is the 5 dp gap minus the previous row's empty band, and it may go negative, for
        // example -3 px for Miss at density 2.
        layoutParams.topMargin = singleMarginTop - sumMarginTop;
        layout.setLayoutParams(layoutParams);

        // A 48 px row at 0.9 gives round(4.8) = 5.
        return Math.round(originHeight*(1-scaleRate));
    }
    /**
     * 依次动画展示舞蹈信息
     * @param targetView 需要动画展示的view
     * @param dura 动画时长
     * @param startDelay 起始延迟
     * @param listener 动画监听
     */
    private void animatorReportInfo(View targetView,int startDelay,int dura,boolean isNeedScale,int translation,Animator.AnimatorListener listener){

        if (getActivity() == null){
            return;
        }

        AnimatorSet set = new AnimatorSet();

        //非全面屏距离按0.9缩放
        boolean isNeedChangeDistance = isNeedScale && !isAllScreen;
        // 16 dp becomes round(14.4) = 14 dp; views animated without isNeedScale keep the full
        // distance.
        int realityTransDp = isNeedChangeDistance ?(int)Math.round(translation*0.9) : translation;

        // A single-value animator starts from the view's current translation and moves to the
        // target offset, while alpha fades from 0 to 1 alongside.
        ObjectAnimator xtrans = ObjectAnimator.ofFloat(targetView,"translationX",DisplayUtils.dp2px(getActivity(),realityTransDp));
        ObjectAnimator alpha = ObjectAnimator.ofFloat(targetView,"Alpha",0f,1f);

        set.setDuration(dura);
        set.setStartDelay(startDelay);

        set.play(xtrans).with(alpha);
        if (listener!=null){
            set.addListener(listener);
        }

        set.start();

    }


    /**
     * The five rows can come in any order, since each branch sets the same drawable on all of
     * them.
     */
    private void showInfoBg(RelativeLayout l1, RelativeLayout l2, RelativeLayout l3, RelativeLayout l4,RelativeLayout l5, String level) {

        if("S".equals(level) || "A".equals(level)) {
            l1.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            l2.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            l3.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            l4.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            l5.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
        } else {
            l1.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            l2.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            l3.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            l4.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            l5.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
        }

    }

    /**
     * Show dancing queen icon if dancer become to dancing queen
     * @param dancingQueen
     * @param ivDancingQueen
     */
    private void showDanceQueen(boolean dancingQueen, ImageView ivDancingQueen) {
        if(dancingQueen) {
            ivDancingQueen.setVisibility(View.VISIBLE);
        } else {
            ivDancingQueen.setVisibility(View.GONE);
        }
    }

    /**
     * Show dance levels
     * @param ivLevel
     * @param grade
     */
    private void showLevel(final ImageView ivLevel, String grade) {
        // Only S and A also play the rating animation; an unknown or null grade falls through to
        // D.
        if("S".equals(grade)) {
            showLevelLottie();
            ivLevel.setImageResource(R.drawable.dance_level_s);
        } else if("A".equals(grade)) {
            showLevelLottie();
            ivLevel.setImageResource(R.drawable.dance_level_a);
        } else if("B".equals(grade)) {
            ivLevel.setImageResource(R.drawable.dance_level_b);
        } else if("C".equals(grade)) {
            ivLevel.setImageResource(R.drawable.dance_level_c);
        }
        else {
            ivLevel.setImageResource(R.drawable.dance_level_d);
        }
    }
    /**
     * 显示新纪录
     * @param ivRecord 显示新纪录标志icon
     * @param isRecord 是否打破了记录
     */
    private void showNewRecord(ImageView ivRecord, boolean isRecord) {
        if(isRecord) {
            ivRecord.setVisibility(View.VISIBLE);
        } else {
            ivRecord.setVisibility(View.GONE);
        }
    }

    private void fillItemInfo(BillboardItemModel rank, RelativeLayout rlItem) {
        // Rows are revealed only when filled, so rows beyond the billboard keep their layout
        // visibility.
        rlItem.setVisibility(View.VISIBLE);
        TextView tvRankNum = rlItem.findViewById(R.id.tv_item_rank_num);
        RoundedImageView ivRank =  rlItem.findViewById(R.id.iv_item_rank_img);
        TextView tvRankName = rlItem.findViewById(R.id.tv_item_rank_name);
        TextView tvRankScore = rlItem.findViewById(R.id.tv_item_rank_score);

        ViewHelper.setTextFontType(tvRankScore);
        ViewHelper.setTextFontType(tvRankNum);

        AliLogManager.loge("YSJDreportuserid", MD5Utils.getMd5Value(LoginController.getUserId())+"_"+MD5Utils.getMd5Value(""+rank.userId));
        // The current user is found by comparing MD5 hashes of the logged-in id and the row's
        // userId as text. A match is drawn in red with a border of width 2 and falls back to the
        // user's own avatar. Other rows are dimmed to 40% with a default avatar fallback.
        if(MD5Utils.getMd5Value(LoginController.getUserId()).equals(MD5Utils.getMd5Value(""+rank.userId))) {
            tvRankNum.setTextColor(getResources().getColor(R.color.red_ff2b59));
            tvRankName.setTextColor(getResources().getColor(R.color.red_ff2b59));
            tvRankScore.setTextColor(getResources().getColor(R.color.red_ff2b59));
            ivRank.setBorderWidth(2.0F);
            ivRank.setBorderColor(getResources().getColor(R.color.red_ff2b59));
            if(rank.profilePicture != null && rank.profilePicture.url != null) {
                ImageManager.load(this, CommonFactory.buildImageUrl(rank.profilePicture), ivRank);
            } else {
                ImageManager.load(this, LoginController.getAvatar(), ivRank);
            }
        } else {
            ivRank.setAlpha(0.4f);//transparent
            if(rank.profilePicture != null && rank.profilePicture.url != null) {
                ImageManager.load(this, CommonFactory.buildImageUrl(rank.profilePicture), ivRank);
            } else {
                ivRank.setImageResource(R.drawable.avatar_male);
            }
        }
        tvRankNum.setText(String.valueOf(rank.rank));
        tvRankName.setText(String.valueOf(rank.userName));
        // The score is rounded to the nearest whole number, so 87.5 shows 88.
        tvRankScore.setText(String.valueOf(Math.round(rank.score)));
    }

    /**
     * Set dance course report model
     * @param danceReportModel
     */
    public void setData(DanceReportModel danceReportModel, String danceCompleteInfo, int entrance) {
        // These values are only stored and nothing is redrawn, so this must run before the view is
        // created.
        mDanceReportModel = danceReportModel;
        mDanceCompleteInfo = danceCompleteInfo;
        mEntrance = entrance;
    }

    public void setPageChangeListener(JDReportPageChangeListener pageChangeListener) {
        mPageChangeListener = pageChangeListener;
    }

    /**
     * A dance counts as complete when miss, good and perfect counts together reach grooveRatio
     * times the course groove count; with 100 grooves and 0.7, 70 judged beats pass and 69 do not.
     * Empty or malformed JSON, or a missing key, counts as incomplete.
     */
    private boolean isDanceComplete(String danceCompleteInfo, float grooveRatio) {
        boolean complete = false;

        if(TextUtils.isEmpty(danceCompleteInfo)) {
            return complete;
        }

        try {
            JSONObject jsonObject = new JSONObject(danceCompleteInfo);
            double missCount = jsonObject.getInt("missCount");
            double goodCount = jsonObject.getInt("goodCount");
            double perfectCount = jsonObject.getInt("perfectCount");
            if((missCount + goodCount + perfectCount) >= (YSBSCourseService.getInstance().getDanceGroove() * grooveRatio)) {
                complete = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return complete;
    }


    /**
     * 退出课程并打开对应的详情页
     */
    private void exitProcess(){

        if (getActivity() == null){
            return;
        }

        // Release comes first and finishes the activity. The course then exits with code 2 and a
        // detail page reopens: the menu detail when the start entrance is 1, otherwise the course
        // detail.
        release();

        YSBSCourseService.getInstance().exitCourse(2);
        int isMenuCourse = YSBSCourseService.getInstance().getDanceCourseStartEntrance() != 1?0:1;

        // No extras: the detail page that started the dance is brought back to the front and reused.
        Intent intent = new Intent(getActivity(), isMenuCourse != 0 ? YSJDCourseMenuDetailActivity.class : YSJDCourseDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }

    private void showFeedbackDialog() {
        // The show event is tracked before the reason list is checked, so it is recorded even when
        // no dialog appears.
        if (YSBSCourseService.getInstance().isJustDanceWithoutTV()){
            GIOManager.track("client_phonedance_quitreason_sw");
        }else {
            GIOManager.track("client_screenmirror_quitreason_sw");
        }

        CollectFeedbackDialog dialog = new CollectFeedbackDialog();
        List<FeedbackInfo> list = buildFeedbackInfo();
        // An empty reason list from config means no dialog.
        if(dialog.isAdded() || list == null || list.size() == 0) {
            return;
        }
        dialog.setFeedbackInfoList(list);
        dialog.show(getChildFragmentManager(), CollectFeedbackDialog.class.getSimpleName());
    }

    private List<FeedbackInfo> buildFeedbackInfo() {
        List<FeedbackInfo> feedbackInfoList = new ArrayList<>();
        // Reasons come from config as a JSON array of strings, chosen by whether the dance is
        // phone-only, and each string becomes one FeedbackInfo.
        String dcsJson = RobustParser.getInstance().getFeedbackCase(YSBSCourseService.getInstance().isJustDanceWithoutTV());
        try{
        LogHelper.i("feedbackCase"  , dcsJson);
            JSONArray jsonArray = new JSONArray(dcsJson);
            for (int i = 0;i< jsonArray.length();i++){
                String dislikeCase = jsonArray.getString(i);

                FeedbackInfo feedbackInfo = new FeedbackInfo();
                feedbackInfo.caseText = dislikeCase;
                feedbackInfoList.add(feedbackInfo);
            }

        } catch(Exception e){
            // On a parse error the reasons read so far are kept, so a wholly malformed config
            // yields an empty list.
            e.printStackTrace();
        }

        return feedbackInfoList;
    }

    @Override
    public void release() {
        // Every way out of the report calls this. It stops mirroring through LeboManager and
        // finishes the hosting activity, so callers start the next screen before calling it.
        super.release();

        LeboManager.getInstance().stopMirror();

        if (getActivity()!=null){
            getActivity().finish();
        }

    }

    /**
     * The host implements this for the two actions the report hands off, exit and the share page;
     * both taps do nothing further when no listener was set.
     */
    public interface JDReportPageChangeListener {
        /**
         * Exit dance course
         */
        void exitDanceCourse();

        /**
         * Show share page
         */
        void onShowSharePage();
    }
}
