/*
 * Shows the result screen of an online dance battle and produces a shareable image of it. With
 * route "game/report" it first posts the player's exercise data, retrying up to five times. It
 * fetches the report once the server has returned a report id and a game-finish or qualifying
 * error event has arrived; whichever of these comes last triggers a single fetchData. With route
 * "courseReport/ln" it fetches an existing report by the id in the intent. The fetched model fills
 * the on-screen panel in showContent, and on each share tap it also fills a detached copy of the
 * same layout in buildShareView, which is rendered into shareBitmap for sharing or saving; back
 * and close both end in dealQuit.
 */
package com.rennorel.android.biz.course.justdance.battle.online.page;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.discipline.KcalCalculateManager;
import com.rennorel.android.biz.course.justdance.battle.online.model.YSLNCourseReportModel;
import com.rennorel.android.biz.course.justdance.battle.online.service.YSLNCourseService;
import com.rennorel.android.biz.course.justdance.battle.online.state.YSLNPlayerManager;
import com.rennorel.android.biz.course.justdance.battle.online.view.UserRankInfoView;
import com.rennorel.android.biz.course.justdance.battle.online.view.WaitScenesView;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.components.exercise.ExerciseDataModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.CountDownHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.GsonManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SavePicUtils;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.share.ShareManager;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class YSLNReportActivity extends BaseActivity {
    private static final String TAG = YSLNReportActivity.class.getSimpleName();

    private ImageView ivThirdCover, ivLevel;
    private RelativeLayout rlDanceUserInfo, rlDancerInfo, rlComboInfo, rlPerfectInfo, rlGoodInfo, rlMissInfo;
    private TextView tvDancer, tvCombo, tvPerfect, tvGood, tvMiss, tvRank, tvScore, tvKcal, tvDanceName;
    private ImageView ivShare;
    private LinearLayout llShareOption;
    private UserRankInfoView vUserResultContainer;
    private LinearLayout llDanceCourseInfo;//舞步概览
    /**
     * Rendered image of the share layout. It is null until the delayed render in buildShareView
     * runs, and the share and save handlers do nothing while it is null.
     */
    private Bitmap shareBitmap;
    /**
     * Report last passed to showContent; the share button only builds an image once this is set.
     */
    private YSLNCourseReportModel mYslnReportModel;
    /**
     * Loaded once from assets in initView and reused for the score, rank and calorie texts on
     * screen and in the share copy.
     */
    private Typeface typeface;
    //网络请求管理
    private NetFailComponent netFailComponent;
    private LoadingHelper loadingHelper;
    /**
     * Guards the net-fail refresh, so a tap while a report request is in flight does not start a
     * second one.
     */
    private boolean isRequesting = false;//当前是否处于请求状态中
    /**
     * Counts calls to postCourseComplete. It is checked before it is incremented, so at most five
     * posts are sent.
     */
    private int retryCount = 0;//重试的次数
    /**
     * One-shot gate. fetchData clears it on its first call past the id check, so the event
     * handlers and the post response, which may each try to fetch, start only one fetch between
     * them. Later retries go through the net-fail refresh, which does not check it.
     */
    private boolean isCanFetchData = true;
    /**
     * Set when the finish event arrives. The success path of postCourseComplete only fetches once
     * this flag or the error flag below is true.
     */
    private boolean hasRcvGameFinishEvent = false;
    /**
     * Set when an A1201 or A1211 error event arrives; it counts the same as the finish flag for
     * starting the fetch.
     */
    private boolean hasRcvGameErrEvent = false;

    /**
     * Only stopped and released in onStop; after that the field is null.
     */
    private List<CountDownHelper> countDownHelperList;

    private WaitScenesView wsvAnim;
    public static final String KEY_COURSE_ID = "courseId";
    public static final String KEY_GAME_ID = "gameId";
    public static final String KEY_EXERCISE_DATA = "exerciseData";
    public static final String KEY_COURSEREPORTID = "courseReportId";
    public static final String KEY_ROUTE = "route";

    private String route;
    /**
     * The -1 defaults are replaced in initView by the intent extras, which read as 0 when absent.
     */
    private int mCourseReportId, mGameId = -1, mCourseId = -1;
    private ExerciseDataModel mExerciseData;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate, so the setting is in effect for everything the base class
        // does there.
        ScreenAdaptiveManager.setCustomDensitySmallScreen(this, false);
        super.onCreate(savedInstanceState);
        // Registering delivers any pending sticky YSLNGameFinish or YSLNRecieveErrCode event at
        // once on the main thread, so the handlers below may run right after this line.
        EventBusManager.register(this);
    }


    @Override
    public int getRootLayout() {
        return R.layout.activity_ysln_report;
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        LogHelper.i(TAG, TAG + " initView");
        countDownHelperList = new ArrayList<>();
        route = getIntent().getStringExtra(KEY_ROUTE);
        // Missing extras read as 0, and the route handling below treats 0 as no id.
        mCourseReportId = getIntent().getIntExtra(KEY_COURSEREPORTID, 0);
        mCourseId = getIntent().getIntExtra(KEY_COURSE_ID, 0);
        mGameId = getIntent().getIntExtra(KEY_GAME_ID, 0);
        mExerciseData = (ExerciseDataModel) getIntent().getSerializableExtra(KEY_EXERCISE_DATA);
        loadingHelper = new LoadingHelper();
        initNetFail();
        vUserResultContainer = (UserRankInfoView) findViewById(R.id.v_user_result_container);
        tvDanceName = (TextView) findViewById(R.id.tv_dance_name);
        rlDancerInfo = (RelativeLayout) findViewById(R.id.rv_dance_course_dancer);
        rlComboInfo = (RelativeLayout) findViewById(R.id.rv_dance_course_combo);
        rlPerfectInfo = (RelativeLayout) findViewById(R.id.rv_dance_course_perfect);
        rlGoodInfo = (RelativeLayout) findViewById(R.id.rv_dance_course_good);
        rlMissInfo = (RelativeLayout) findViewById(R.id.rv_dance_course_miss);
        ivLevel = (ImageView) findViewById(R.id.iv_dance_course_level);
        tvDancer = (TextView) findViewById(R.id.tv_dance_course_dancer);
        tvCombo = (TextView) findViewById(R.id.tv_dance_course_combo);
        tvPerfect = (TextView) findViewById(R.id.tv_dance_course_perfect);
        tvGood = (TextView) findViewById(R.id.tv_dance_course_good);
        tvMiss = (TextView) findViewById(R.id.tv_dance_course_miss);
        tvRank = (TextView) findViewById(R.id.tv_dance_rank);
        tvKcal = (TextView) findViewById(R.id.tv_dance_kcal);
        tvScore = (TextView) findViewById(R.id.tv_dance_score);
        ivThirdCover = (ImageView) findViewById(R.id.iv_cover_third);
        llDanceCourseInfo = (LinearLayout) findViewById(R.id.ll_dance_cource_info);
        wsvAnim = (WaitScenesView) findViewById(R.id.wsv_anim);
        rlDanceUserInfo = (RelativeLayout) findViewById(R.id.rl_dance_user_info);

        final ImageView ivClose = (ImageView) findViewById(R.id.v_cast_screen_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a repeated tap on the same view id within the double-click window of the
                // helper.
                if (DisplayUtils.isFastDoubleClickNew(ivClose.getId())) {
                    return;
                }
                dealQuit();
            }
        });
        typeface = Typeface.createFromAsset(this.getAssets(), "DIN_Alternate_Bold.ttf");
        ImageView iv_share_moments = (ImageView) findViewById(R.id.iv_share_moments);
        ImageView iv_share_wechat = (ImageView) findViewById(R.id.iv_share_wechat);
        ImageView iv_share_save_image = (ImageView) findViewById(R.id.iv_share_saveimg);
        iv_share_save_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        iv_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made before the delayed render has produced shareBitmap are ignored.
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHAT);
                }
            }
        });
        iv_share_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHATMOMENTS);
                }
            }
        });
        final RelativeLayout rlClose = (RelativeLayout) findViewById(R.id.iv_close);
        llShareOption = (LinearLayout) findViewById(R.id.ll_share_option);
        ivShare = (ImageView) findViewById(R.id.iv_share);
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(ivShare.getId())) {
                    return;
                }
                // Fades the share icon out, then swaps it for the option row and slides that row
                // in. The close handler is installed only after the slide ends or is cancelled.
                animatorIconHide(ivShare, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ivShare.setVisibility(View.GONE);
                        llShareOption.setVisibility(View.VISIBLE);
                        animatorShareShow(llShareOption, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                setShareClose(rlClose);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                super.onAnimationCancel(animation);
                                setShareClose(rlClose);
                            }
                        });
                    }
                });
                // The share image is rebuilt on every share tap, so it follows the current model.
                if (mYslnReportModel != null) {
                    buildShareView(mYslnReportModel);
                }
            }
        });
        // Each row is drawn at 0.9 times the size of the row above it. Each call receives the
        // shrink of the previous row so it can pull itself up by that amount; see scaleReportInfo.
        int scaleDancer = scaleReportInfo(rlDancerInfo, 1f, 0);
        int scaleCombo = scaleReportInfo(rlComboInfo, 0.9f, scaleDancer);
        int scalePerfect = scaleReportInfo(rlPerfectInfo, 0.9f * 0.9f, scaleCombo);
        int scaleGood = scaleReportInfo(rlGoodInfo, 0.9f * 0.9f * 0.9f, scalePerfect);
        scaleReportInfo(rlMissInfo, 0.9f * 0.9f * 0.9f * 0.9f, scaleGood);

        // For the game route the blurred cover comes from the service's current course, because no
        // report has been fetched yet.
        if (YSLNCourseService.getInstance().currentCourse() != null) {
            if (YSLNCourseService.getInstance().currentCourse().image != null && !TextUtils.isEmpty(YSLNCourseService.getInstance().currentCourse().image.url)) {
                ImageManager.loadBlur(this, YSLNCourseService.getInstance().currentCourse().image.url, ivThirdCover);
            }
        }
        // A finished game posts its results and shows the waiting animation until a fetch trigger
        // hides it. An existing report is fetched directly, and only when its id is positive. Any
        // other route leaves the panel unfilled.
        if ("game/report".equals(route)) {
            postCourseComplete(mExerciseData, true, mCourseId, mGameId);
            wsvAnim.setVisibility(View.VISIBLE);
            wsvAnim.show();
        } else if ("courseReport/ln".equals(route)) {
            int courseReportId = getIntent().getIntExtra(KEY_COURSEREPORTID, 0);
            if (courseReportId > 0) {
                mCourseReportId = courseReportId;
                fetchData();
                //请求数据
            }
        }
    }

    /**
     * Installs the close handler for the option row. It slides the row out, then hides it and
     * fades the share icon back in.
     */
    private void setShareClose(final RelativeLayout rlClose) {
        rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlClose.getId())) {
                    return;
                }
                animatorShareHide(llShareOption, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        llShareOption.setVisibility(View.GONE);
                        ivShare.setVisibility(View.VISIBLE);
                        animatorIconShow(ivShare);
                    }
                });
            }
        });
    }

    /**
     * Animates alpha from 1 to 0 over 200 ms; the listener is left to change visibility.
     */
    private void animatorIconHide(ImageView iv, Animator.AnimatorListener listener) {//隐藏icon
        final AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, "Alpha", 1.0f, 0f);
        animatorSet.setDuration(200L);
        animatorSet.play(alpha);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    /**
     * Counterpart of animatorIconHide with no listener: alpha goes from 0 to 1 over 200 ms.
     */
    private void animatorIconShow(ImageView iv) {//显示icon
        final AnimatorSet animatorSet = new AnimatorSet();
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, "Alpha", 0f, 1.0f);
        animatorSet.setDuration(200L);
        animatorSet.play(alpha);
        animatorSet.start();
    }

    private void animatorShareHide(LinearLayout iv, Animator.AnimatorListener listener) {//隐藏分享
        final AnimatorSet animatorSet = new AnimatorSet();
        // With a single value, ObjectAnimator starts from the current translationX. This moves the
        // row to an absolute +20 dp offset rather than by 20 dp. animatorShareShow targets -20 dp,
        // so once a hide has run each show or hide travels 40 dp.
        final ObjectAnimator translation = ObjectAnimator.ofFloat(iv, "translationX", DisplayUtils.dp2px(this, 20));
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, "Alpha", 1.0f, 0f);
        animatorSet.setDuration(200L);
        animatorSet.play(translation).with(alpha);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    private void animatorShareShow(LinearLayout iv, Animator.AnimatorListener listener) {//显示分享
        final AnimatorSet animatorSet = new AnimatorSet();
        // Slides from the current offset to -20 dp while fading in. On the first show the row
        // starts at offset 0, so it travels only 20 dp.
        final ObjectAnimator translation = ObjectAnimator.ofFloat(iv, "translationX", DisplayUtils.dp2px(this, -20));
        final ObjectAnimator alpha = ObjectAnimator.ofFloat(iv, "Alpha", 0f, 1.0f);
        animatorSet.setDuration(200L);
        animatorSet.play(translation).with(alpha);
        animatorSet.addListener(listener);
        animatorSet.start();
    }

    /**
     * Loads the report for mCourseReportId and hands it to showContent. Every failure path ends in
     * the net-fail view, whose refresh calls back here.
     */
    private void fetchData() {
        if (mCourseReportId <= 0) {
            return;
        }
        // The gate is cleared before the network check, so a fetch that fails offline still closes
        // it; retrying then relies on the net-fail refresh.
        isCanFetchData = false;
        isRequesting = true;
        showLoading();
        if (!NetworkManager.isNetworkConnected(this)) {
            isRequesting = false;
            hideLoading();
            showNetFail();
            return;
        }
        final Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("courseReportId", String.valueOf(mCourseReportId));
        BizRequest.getInstance().getLNDanceReport(map, new RequestListener<BaseModel<YSLNCourseReportModel>>() {
            @Override
            public void onResponse(BaseModel<YSLNCourseReportModel> model) {
                LogHelper.i(TAG, "fetchData onResponse");
                isRequesting = false;
                hideLoading();
                // A response that ObjectHelper.isIllegal rejects is handled like a network
                // failure.
                if (ObjectHelper.isIllegal(model)) {
                    showNetFail();
                    return;
                }
                removeNetFail();
                showContent(model.data);
            }

            @Override
            public void onFailure(Throwable e) {
                LogHelper.i(TAG, "fetchData onFailure : " + e.toString());
                isRequesting = false;
                hideLoading();
                showNetFail();
            }
        });

    }

    /**
     * Fills the on-screen panel and stores the model for sharing. Nothing is shown when the model,
     * its course or its report list is missing or empty.
     */
    private void showContent(YSLNCourseReportModel reportModel) {
        if (reportModel == null || reportModel.course == null || reportModel.courseReportList == null || reportModel.courseReportList.size() == 0) {
            LogHelper.i(TAG, "ysxjCourseReportModel == NULL");
            return;
        }
        // Only the report route reloads the blurred cover here; the game route already set it in
        // initView.
        if (reportModel.course.image != null && !TextUtils.isEmpty(reportModel.course.image.url) && "courseReport/ln".equals(route)) {
            ImageManager.loadBlur(this, reportModel.course.image.url, ivThirdCover);
        }
        ivLevel.setVisibility(View.VISIBLE);
        rlDanceUserInfo.setVisibility(View.VISIBLE);
        ivShare.setVisibility(View.VISIBLE);
        vUserResultContainer.setVisibility(View.VISIBLE);
        llDanceCourseInfo.setVisibility(View.VISIBLE);
        tvScore.setTypeface(typeface);
        tvRank.setTypeface(typeface);
        tvKcal.setTypeface(typeface);

        mYslnReportModel = reportModel;
        CourseModel course = reportModel.course;
        if (!TextUtils.isEmpty(course.courseName)) {
            tvDanceName.setText(String.valueOf(course.courseName));
        }

        // Sorts the list in place in ReportModel's natural order. The index after sorting becomes
        // the displayed rank, and the same sorted list goes to the ranking view below.
        Collections.sort(reportModel.courseReportList);
        for (int i = 0, len = reportModel.courseReportList.size(); i < len; i++) {
            ReportModel rankInfo = reportModel.courseReportList.get(i);
            // A null entry ends the method here, so the ranking view below is not filled.
            if (rankInfo == null) {
                return;
            }
            // The value from LoginController.getUserId and the entry's userId are both hashed and
            // compared. A matching entry fills the player's own panel; if several match, the last
            // one's values stay, because each match overwrites the texts.
            String userId = MD5Utils.getMd5Value(LoginController.getUserId());
            String userId1 = MD5Utils.getMd5Value(rankInfo.userId + "");
            if (userId.equals(userId1)) {
                showUserDanceInfo(rankInfo, i);
            }
        }
        // The ranking view gets the whole sorted list, with animation turned off.
        vUserResultContainer
                .setReportList(reportModel.courseReportList)
                .setCourseModel(course)
                .setNeedAnim(false)
                .show(false);
    }

    /**
     * 创建分享图片
     */

    private void buildShareView(YSLNCourseReportModel reportModel) {
        // Fills an unattached copy of the report layout the same way showContent fills the screen,
        // then renders it. It returns early only when the list or course is null; an empty list
        // still renders.
        if (reportModel.courseReportList == null
                || reportModel.course == null) {
            return;
        }
        // Inflated with a null parent, so the copy is never attached to the window and exists only
        // to be drawn into the bitmap.
        final View viewShare = LayoutInflater.from(this).inflate(R.layout.activity_ysln_report, null);
        TextView tvDanceName1 = (TextView) viewShare.findViewById(R.id.tv_dance_name);
        TextView tvRank1 = (TextView) viewShare.findViewById(R.id.tv_dance_rank);
        TextView tvScore1 = (TextView) viewShare.findViewById(R.id.tv_dance_score);
        TextView tvKcal1 = (TextView) viewShare.findViewById(R.id.tv_dance_kcal);
        RelativeLayout rlDancerInfo1 = (RelativeLayout) viewShare.findViewById(R.id.rv_dance_course_dancer);
        RelativeLayout rlComboInfo1 = (RelativeLayout) viewShare.findViewById(R.id.rv_dance_course_combo);
        RelativeLayout rlPerfectInfo1 = (RelativeLayout) viewShare.findViewById(R.id.rv_dance_course_perfect);
        RelativeLayout rlGoodInfo1 = (RelativeLayout) viewShare.findViewById(R.id.rv_dance_course_good);
        RelativeLayout rlMissInfo1 = (RelativeLayout) viewShare.findViewById(R.id.rv_dance_course_miss);
        TextView tvDancer1 = (TextView) viewShare.findViewById(R.id.tv_dance_course_dancer);
        TextView tvCombo1 = (TextView) viewShare.findViewById(R.id.tv_dance_course_combo);
        TextView tvPerfect1 = (TextView) viewShare.findViewById(R.id.tv_dance_course_perfect);
        TextView tvGood1 = (TextView) viewShare.findViewById(R.id.tv_dance_course_good);
        TextView tvMiss1 = (TextView) viewShare.findViewById(R.id.tv_dance_course_miss);
        UserRankInfoView vUserResultContainer1 = (UserRankInfoView) viewShare.findViewById(R.id.v_user_result_container);
        ImageView ivCover1 = (ImageView) viewShare.findViewById(R.id.iv_cover_third);
        ImageView ivQRCode = (ImageView) viewShare.findViewById(R.id.iv_share_qrcode);
        LinearLayout llDanceCourseInfo1 = (LinearLayout) viewShare.findViewById(R.id.ll_dance_cource_info);
        LinearLayout llLogoContainer = (LinearLayout) viewShare.findViewById(R.id.ll_logo_contrainer);
        ImageView ivLevel1 = (ImageView) viewShare.findViewById(R.id.iv_dance_course_level);
        RelativeLayout rlDanceUserInfo = (RelativeLayout) viewShare.findViewById(R.id.rl_dance_user_info);

        tvKcal1.setTypeface(typeface);
        tvScore1.setTypeface(typeface);
        tvRank1.setTypeface(typeface);
        // Row scaling is repeated on the copy, because it is a separate inflation of the layout.
        int scaleDancer = scaleReportInfo(rlDancerInfo1, 1f, 0);
        int scaleCombo = scaleReportInfo(rlComboInfo1, 0.9f, scaleDancer);
        int scalePerfect = scaleReportInfo(rlPerfectInfo1, 0.9f * 0.9f, scaleCombo);
        int scaleGood = scaleReportInfo(rlGoodInfo1, 0.9f * 0.9f * 0.9f, scalePerfect);
        scaleReportInfo(rlMissInfo1, 0.9f * 0.9f * 0.9f * 0.9f, scaleGood);
        ivLevel1.setVisibility(View.VISIBLE);
        rlDanceUserInfo.setVisibility(View.VISIBLE);
        // The logo container is made visible only in this copy.
        llLogoContainer.setVisibility(View.VISIBLE);
        vUserResultContainer1.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(reportModel.course.courseName)) {
            tvDanceName1.setText(reportModel.course.courseName);
        }


        if (reportModel.downLoadQRImage != null && !TextUtils.isEmpty(reportModel.downLoadQRImage.url)) {
            ImageManager.load(this, reportModel.downLoadQRImage.url, ivQRCode);
        }
        // Sorted again in place. After showContent the list is already in order, so ranks match
        // the on-screen panel.
        Collections.sort(reportModel.courseReportList);
        for (int i = 0, len = reportModel.courseReportList.size(); i < len; i++) {
            ReportModel rankInfo = reportModel.courseReportList.get(i);
            if (rankInfo == null) {
                return;
            }
            String userId = MD5Utils.getMd5Value(LoginController.getUserId());
            String userId1 = MD5Utils.getMd5Value(rankInfo.userId + "");
            if (userId.equals(userId1)) {
                if (rankInfo.danceCompleteInfo != null
                        && rankInfo.danceCompleteInfo.playerColor != null && !TextUtils.isEmpty(rankInfo.danceCompleteInfo.playerColor)) {
                    String playColor = rankInfo.danceCompleteInfo.playerColor;
                    if (!rankInfo.danceCompleteInfo.playerColor.contains("#")) {
                        playColor = "#" + playColor;
                    }
                }
                // Reuses the drawable already in the on-screen cover instead of loading the URL
                // again. If that load has not finished, the copy gets whatever the cover holds at
                // this moment.
                if (reportModel.course.image != null && !TextUtils.isEmpty(reportModel.course.image.url)) {
                    ivCover1.setImageDrawable(ivThirdCover.getDrawable());
                }
                llDanceCourseInfo1.setVisibility(View.VISIBLE);
                showLevel(ivLevel1, rankInfo.grading);
                String rank = "";
                // Same rank labels as showUserDanceInfo.
                if (i == 0) {
                    rank = i + 1 + "ST";
                } else if (i == 1) {
                    rank = i + 1 + "ND";
                } else if (i == 2) {
                    rank = i + 1 + "RD";
                } else {
                    rank = i + 1 + "";
                }
                tvRank1.setText(rank);
                tvScore1.setText(String.valueOf((int) Math.ceil(rankInfo.courseScore)));
                tvKcal1.setText(String.valueOf((int) rankInfo.caloriesConsumed));
                if (!ObjectHelper.isIllegal(rankInfo.danceCompleteInfo)) {
                    tvDancer1.setText(String.valueOf(rankInfo.danceCompleteInfo.dancerCount));
                    tvCombo1.setText(String.valueOf(rankInfo.danceCompleteInfo.comboCount));
                    tvPerfect1.setText(String.valueOf(rankInfo.danceCompleteInfo.perfectCount));
                    tvGood1.setText(String.valueOf(rankInfo.danceCompleteInfo.goodCount));
                    tvMiss1.setText(String.valueOf(rankInfo.danceCompleteInfo.missCount));
                }
                showInfoBg(rlDancerInfo1, rlComboInfo1, rlPerfectInfo1, rlGoodInfo1, rlMissInfo1, rankInfo.grading);
            }
        }
        vUserResultContainer1
                .setReportList(reportModel.courseReportList)
                .setCourseModel(reportModel.course)
                .show(false);

        // The bitmap is captured 1500 ms after the copy is filled. Share and save taps in between
        // find shareBitmap unset or still holding the previous image.
        UIHandler.postDelayed(1500L, new Runnable() {
            @Override
            public void run() {
                int windowHeight = ScreenUtils.getScreenHeight(YSLNReportActivity.this);
                int windowsWidth = ScreenUtils.getScreenWidth(YSLNReportActivity.this);
                // Screen size in pixels is converted with px2dp before it is passed to
                // layout2Bitmap.
                shareBitmap = SavePicUtils.layout2Bitmap(YSLNReportActivity.this, viewShare, DisplayUtils.px2dp(YSLNReportActivity.this, windowsWidth), DisplayUtils.px2dp(YSLNReportActivity.this, windowHeight));
            }
        });
    }

    /**
     * Maps S, A, B and C to their level drawables. Any other grading, including null, shows the D
     * drawable.
     */
    private void showLevel(ImageView ivLevel, String grading) {
        if ("S".equals(grading)) {
            ivLevel.setImageResource(R.drawable.dance_level_s);
        } else if ("A".equals(grading)) {
            ivLevel.setImageResource(R.drawable.dance_level_a);
        } else if ("B".equals(grading)) {
            ivLevel.setImageResource(R.drawable.dance_level_b);
        } else if ("C".equals(grading)) {
            ivLevel.setImageResource(R.drawable.dance_level_c);
        } else {
            ivLevel.setImageResource(R.drawable.dance_level_d);
        }
    }

    /**
     * Fills the player's own part of the on-screen panel. i is the entry's position in the sorted
     * list and becomes its rank label.
     */
    private void showUserDanceInfo(ReportModel rankInfo, int i) {
        showLevel(ivLevel, rankInfo.grading);
        String rank = "";
        // i = 0 gives "1ST", 1 gives "2ND" and 2 gives "3RD". From 3 on only the number is shown,
        // so i = 3 gives "4".
        if (i == 0) {
            rank = i + 1 + "ST";
        } else if (i == 1) {
            rank = i + 1 + "ND";
        } else if (i == 2) {
            rank = i + 1 + "RD";
        } else {
            rank = i + 1 + "";
        }
        tvRank.setText(rank);
        // The score is rounded up before the int cast, so 87.2 shows 88. Calories are only
        // truncated, so 12.9 shows 12.
        tvScore.setText(String.valueOf((int) Math.ceil(rankInfo.courseScore)));
        tvKcal.setText(String.valueOf((int) rankInfo.caloriesConsumed));
        // The step counts keep their previous text when ObjectHelper.isIllegal rejects the
        // complete info.
        if (!ObjectHelper.isIllegal(rankInfo.danceCompleteInfo)) {
            tvDancer.setText(String.valueOf(rankInfo.danceCompleteInfo.dancerCount));
            tvCombo.setText(String.valueOf(rankInfo.danceCompleteInfo.comboCount));
            tvPerfect.setText(String.valueOf(rankInfo.danceCompleteInfo.perfectCount));
            tvGood.setText(String.valueOf(rankInfo.danceCompleteInfo.goodCount));
            tvMiss.setText(String.valueOf(rankInfo.danceCompleteInfo.missCount));
        }
        // The layouts are passed in a different order from the parameter names. Every layout
        // receives the same drawable, so the result is unchanged.
        showInfoBg(rlDancerInfo, rlComboInfo, rlGoodInfo, rlMissInfo, rlPerfectInfo, rankInfo.grading);
    }

    /**
     * S and A share one background for all five rows. B, C, D, null and any other grading get the
     * other background.
     */
    private void showInfoBg(RelativeLayout rlDancerInfo, RelativeLayout rlComboInfo, RelativeLayout rlPerfectInfo, RelativeLayout rlGoodInfo, RelativeLayout rlMissInfo, String grading) {
        if ("S".equals(grading) || "A".equals(grading)) {
            rlDancerInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rlComboInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rlPerfectInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rlGoodInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rlMissInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
        } else {
            rlDancerInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rlComboInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rlPerfectInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rlGoodInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rlMissInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
        }
    }

    /**
     * Scales a row about its top-left corner and pulls it up so its visible gap to the row above
     * equals the 5 margin value. It returns how many pixels the row's drawn height falls short of
     * its layout height, for the next row to use. Scale 1 returns 0 and keeps the row's own
     * params. Example with dp2px(36) = 108 and dp2px(5) = 15: the 0.9 row gets topMargin 15 and
     * returns round(10.8) = 11. The 0.81 row gets 4 and returns 21. The 0.729 row gets -6 and
     * returns 29, and the 0.6561 row gets -14.
     */
    private int scaleReportInfo(RelativeLayout relativeLayout, float scale, int rawHeight) {
        final int width = DisplayUtils.dp2px(this, 220);//视图大小
        final int height = DisplayUtils.dp2px(this, 36);//视图大小
        if (scale == 1f) {
            return 0;
        } else {
            relativeLayout.setPivotX(0f);
            relativeLayout.setPivotY(0f);
            relativeLayout.setScaleX(scale);
            relativeLayout.setScaleY(scale);
            final int margin = DisplayUtils.dp2px(this, 5);
            // New params replace the row's own and fix its layout size at the 220 by 36 values.
            // The row must sit in a LinearLayout for these params to apply.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layoutParams.topMargin = margin - rawHeight;
            relativeLayout.setLayoutParams(layoutParams);
            int dh = Math.round(height * (1f - scale));
            return dh;
        }
    }


    /**
     * Saves shareBitmap to the gallery after asking for write-storage permission. It does nothing
     * when no bitmap exists or the bitmap has been recycled.
     */
    public void saveImage() {
        if (shareBitmap == null || shareBitmap.isRecycled()) {
            return;
        }
        Acp.getInstance(this)
                .request(
                        new AcpOptions.Builder()
                                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                .build(), new AcpListener() {
                            @Override
                            public void onGranted() {
                                //授权成功之后的回调
                                if (SavePicUtils.saveImageToGallery(YSLNReportActivity.this, shareBitmap) == 2) {
                                    // The success toast appears only when saveImageToGallery
                                    // returns 2; any other result is silent.
                                    ToastManager.show(YSLNReportActivity.this, "保存成功");
                                }
                            }

                            // Shown when the storage permission is refused.
                            @Override
                            public void onDenied(List<String> permissions) {
                                //授权失败之后的回调
                                ToastManager.show(YSLNReportActivity.this, "保存失败，未获取到权限！");
                            }
                        });
    }


    private void initNetFail() {//初始化网络失败界面
        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.black_111111));
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                // Refresh fetches only when no request is running. It ignores isCanFetchData, so
                // it still works after the one-shot gate has closed.
                if (!isRequesting) {
                    fetchData();
                }
            }
        });
    }

    private void showNetFail() {//显示网络失败控件
        // Skipped once the activity is finishing or destroyed, so no fragment is added to a
        // closing screen.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        if (netFailComponent != null) {
            // The net-fail fragment goes into the rl_net_refresh container.
            netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);
        }
    }

    private void removeNetFail() {//移除网络失败控件
        if (netFailComponent != null) {
            netFailComponent.remove(getSupportFragmentManager());
        }
    }

    private void showLoading() {
        if (loadingHelper != null) {
            loadingHelper.show(getSupportFragmentManager(), true);
        }
    }

    private void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops every non-null helper and drops the list. Because the field is then null, later
        // onStop calls skip this block.
        if (countDownHelperList != null && !countDownHelperList.isEmpty()) {
            for (int i = 0; i < countDownHelperList.size(); i++) {
                CountDownHelper item = countDownHelperList.get(i);
                if (item == null) {
                    continue;
                }
                item.stop();
            }
            countDownHelperList.clear();
            countDownHelperList = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusManager.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.YSLNGameFinish event) {
        // The sticky copy is removed so it is not delivered again on a later registration.
        EventBusManager.removeSticky(event);
        // Reads the route from the intent again, so this handler does not depend on initView
        // having already set the field.
        route = getIntent().getStringExtra(KEY_ROUTE);
        hasRcvGameFinishEvent = true;
        LogHelper.i(TAG, "YSLNGameFinish route : " + route + " mCourseReportId : " + mCourseReportId);
        // Fetches only when the post has already produced a report id. Otherwise the flag set
        // above lets the response in postCourseComplete start the fetch.
        if ("game/report".equals(route) && mCourseReportId > 0 && isCanFetchData) {
            fetchData();
            wsvAnim.hide();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and goes through dealQuit, the same path as the close button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dealQuit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dealQuit() {
        // Unless the service's stored error code is A1201 or A1211, the player goes back to the
        // room scene. With either of those codes, the code is recorded as current and the battle
        // is exited. Both paths finish this screen.
        if (!"A1201".equals(YSLNCourseService.getInstance().getErrorCode()) && !"A1211".equals(YSLNCourseService.getInstance().getErrorCode())) {
            YSLNCourseService.getInstance().enterRoomScene(this, false);
            finish();
        } else {
            YSLNCourseService.getInstance().setCurrentErrorCode(YSLNCourseService.getInstance().getErrorCode());
            YSLNCourseService.getInstance().exitOnlineBattle(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EventBusEvents.YSLNRecieveErrCode event) {
        LogHelper.i(TAG, "YSLNRecieveErrCode event : " + event.errCode + " mCourseReportId : " + mCourseReportId);
        EventBusManager.removeSticky(event);
        if (TextUtils.isEmpty(event.errCode)) {
            return;
        }
        if ("A1214".equals(event.errCode)) {
            // Records the service's stored code, not event.errCode, as the current one before
            // leaving.
            YSLNCourseService.getInstance().setCurrentErrorCode(YSLNCourseService.getInstance().getErrorCode());
            YSLNCourseService.getInstance().exitOnlineBattle(this);
            finish();
        } else if ("A1201".equals(event.errCode) || "A1211".equals(event.errCode)) {
            hasRcvGameErrEvent = true;
            if (isCanFetchData && mCourseReportId > 0 && "game/report".equals(route)) {
                fetchData();
                wsvAnim.hide();
            }
        }
    }

    /**
     * Posts the finished game's results and learns the new report id. Each rejected response,
     * missing report or failure calls this again with the activity's fields and isFinished true,
     * until retryCount reaches five. After that nothing more is sent, and the waiting animation
     * stays until some fetch trigger hides it.
     */
    private void postCourseComplete(final ExerciseDataModel exerciseDataModel, final boolean isFinished, int courseId, int gameId) {
        if (retryCount >= 5) {
            return;
        }
        retryCount++;
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        if (courseId > 0) {
            map.put("courseId", String.valueOf(courseId));
        }
        if (gameId > 0) {
            map.put("gameId", String.valueOf(gameId));
        }
        // The player's colour is sent without '#', so "#FF00AA" becomes "FF00AA".
        String mineColor = YSLNPlayerManager.getInstance().getMineColor();
        if (!TextUtils.isEmpty(mineColor)) {
            if (mineColor.contains("#")) {
                mineColor = mineColor.replace("#", "");
            }
        }
        if (exerciseDataModel != null) {
            map.put("courseCompleteTime", String.valueOf(exerciseDataModel.courseCompleteTime));
            map.put("courseScore", String.valueOf(exerciseDataModel.danceScore));
            if (exerciseDataModel.danceCompleteInfo != null) {
                // Writes the colour into the caller's danceCompleteInfo object before it is
                // serialized to JSON.
                exerciseDataModel.danceCompleteInfo.playerColor = mineColor;
                map.put("danceCompleteInfo", GsonManager.toJson(exerciseDataModel.danceCompleteInfo));
            }
        }
        // Calories come from the shared KcalCalculateManager total, not from exerciseDataModel.
        map.put("caloriesConsumed", String.valueOf(KcalCalculateManager.getInstance().getTotalKcal()));
        map.put("isFinished", String.valueOf(isFinished));
        LogHelper.i(TAG, "postDanceCourseComplete ");
        BizRequest.getInstance().postDanceCourseComplete(map, new RequestListener<BaseModel<DanceReportModel>>() {
            @Override
            public void onResponse(BaseModel<DanceReportModel> model) {
                if (ObjectHelper.isIllegal(model)
                        || model.isIllegal()
                        || ObjectHelper.isIllegal(model.data)) {
                    // Retries use the activity's fields, which initView set from the same extras
                    // that supplied the first call's arguments.
                    postCourseComplete(mExerciseData, true, mCourseId, mGameId);
                } else {
                    DanceReportModel danceReportModelTemp = model.data;
                    LogHelper.i(TAG, "postDanceCourseComplete  onResponse");
                    if (danceReportModelTemp.courseReport != null) {
                        LogHelper.i(TAG, "postDanceCourseComplete  onResponse mCourseReportId : " + mCourseReportId);
                        GIOManager.track("client_ronan_finishpk");
                        // The id is stored whatever its value. A fetch starts only when the id is
                        // positive, a finish or error event has already arrived, and the gate is
                        // still open; otherwise a later event handler starts it.
                        mCourseReportId = danceReportModelTemp.courseReport.courseReportId;
                        if (mCourseReportId > 0 && (hasRcvGameFinishEvent || hasRcvGameErrEvent) && isCanFetchData) {
                            fetchData();
                            wsvAnim.hide();

                        }
                    } else {
                        postCourseComplete(mExerciseData, true, mCourseId, mGameId);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // A network failure retries the same way and is counted by retryCount.
                postCourseComplete(mExerciseData, true, mCourseId, mGameId);
                LogHelper.i(TAG, "postCourseComplete onFailure  : " + e.toString());
            }
        });
    }
}
