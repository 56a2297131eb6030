/*
 * Shows the result report of a finished dance course and produces a shareable image of it. setData
 * stores the report and a route string; initView reads both. The route decides whether the share
 * panel waits behind a share icon or opens at once. showContent fills the on-screen report and
 * runs its entry animations. buildShareView inflates a detached copy of the same layout, fills it
 * the same way and, 500 ms later, renders it into shareBitmap. The WeChat, Moments and save
 * buttons read shareBitmap, so they do nothing until one build has finished rendering.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.rennorel.android.biz.course.component.justdance.JustDanceReportPageInfoComponent;
import com.rennorel.android.biz.course.model.BillboardItemModel;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.BaseFragment;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.MD5Utils;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SavePicUtils;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.UIHandler;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.share.ShareManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Fragment whose on-screen views and whose detached share copy are both filled by the same helper
 * methods, each taking the target views as arguments.
 */
public class YSJDCourseShareFragment extends BaseFragment {

    private static final String TAG = "YSJDCourseShareFragment";

    private ImageView ivFrontCover;
    private TextView tvCourseName;
    private TextView tvDancer;
    private TextView tvCombo;
    private TextView tvPerfect;
    private TextView tvGood;
    private TextView tvMiss;
    private TextView tvScore;
    private TextView tvTime;
    private TextView tvKcal;
    private ImageView ivLevel;
    private RelativeLayout rlDancerInfo;
    private RelativeLayout rlComboInfo;
    private RelativeLayout rlPerfectInfo;
    private RelativeLayout rlGoodInfo;
    private RelativeLayout rlMissInfo;
    private RelativeLayout rlRankList;
    private RelativeLayout rlReportInfo;
    private LinearLayout llReportInfo;
    private LinearLayout llCourseName;
    private LinearLayout llReportTimeAndKcal;
    private LinearLayout llReportRank;
    private LinearLayout llShareOption;
    private ImageView ivNewRecord;
    private ImageView ivDanceQueen;

    private ImageView ivSaveVideo;
    private LottieAnimationView lavRating;
    private LottieAnimationView lavWebEnter;

    private TextView tvRank;

    private List<RelativeLayout> rankItemList;

    private Typeface typeface;

    /**
     * Set in initView from the device check. When false, scaleReportInfo shrinks each stat row to
     * 0.9 of its base size and animatorReportInfo slides stat rows 36 dp instead of 40 dp.
     */
    private boolean isAllScreen;
    /**
     * Compared with "courseReport/dance" in initView, showContent and buildShareView; any other
     * value, including null, takes the other branch.
     */
    private String mRoute;
    /**
     * Only the setData call and showContent assign this field. initView and the share-icon click
     * read it, so a report set after initView is not shown.
     */
    private DanceReportModel mDanceReportModel;
    /**
     * Called only from the close button on the non-dance route; a null listener makes that button
     * do nothing.
     */
    private JDSharePageChangeListener mListener;
    private TextView tvShareTip;
    /**
     * Holds three entries; showContent picks one with nextInt(3), so its length must stay at least
     * three.
     */
    private String[] shareTips = {"跳的太好了👍 快去秀一下", "高分舞者，快去秀一下", "舞池中最亮的仔，秀一下"};

    /**
     * Written on the UI thread by the delayed task in buildShareView and read by the share and
     * save handlers. It stays null until the first render finishes, and every later build replaces
     * it.
     */
    private Bitmap shareBitmap;

    /**
     * Becomes true only on the dance route. It gates the share tip, which also needs an S or A
     * grade.
     */
    private boolean isShowShareTip = false;

    /**
     * Nothing is put into the arguments bundle. The report and route live only in the fields that
     * setData fills, so setData must be called on each new instance before its view is created.
     */
    public static YSJDCourseShareFragment newInstance() {
        YSJDCourseShareFragment fragment = new YSJDCourseShareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ysjd_course_share;
    }

    /**
     * Must run before initView, which branches on the route and fills views from the report; the
     * model is stored without checks.
     */
    public void setData(DanceReportModel danceReportModel, String route) {
        this.mDanceReportModel = danceReportModel;
        this.mRoute = route;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate, so the density change is in place before the base class goes
        // on with creation and layout inflation.
        ScreenAdaptiveManager.setCustomDensitySmallScreen(getActivity(), true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);

        // The five rows are added in order. Billboard entry i is drawn into row i, so the list
        // order is the rank order on screen.
        rankItemList = new ArrayList<>();
        ivFrontCover = view.findViewById(R.id.iv_user_center_front_cover);
        tvCourseName = view.findViewById(R.id.tv_dance_course_name);
        llCourseName = view.findViewById(R.id.ll_dance_cource_name);
        ivNewRecord = view.findViewById(R.id.iv_new_record);
        tvDancer = view.findViewById(R.id.tv_dance_course_dancer);
        tvCombo = view.findViewById(R.id.tv_dance_course_combo);
        tvPerfect = view.findViewById(R.id.tv_dance_course_perfect);
        tvGood = view.findViewById(R.id.tv_dance_course_good);
        tvMiss = view.findViewById(R.id.tv_dance_course_miss);
        ivDanceQueen = view.findViewById(R.id.iv_dance_dancing_queen);
        tvScore = view.findViewById(R.id.tv_dance_course_score);
        tvTime = view.findViewById(R.id.tv_dance_course_min);
        tvKcal = view.findViewById(R.id.tv_dance_course_kcal);
        ivLevel = view.findViewById(R.id.iv_dance_course_rate);
        lavRating = view.findViewById(R.id.lav_dance_course_rate);
        ivSaveVideo = view.findViewById(R.id.iv_save_video);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        ivSaveVideo.setVisibility(View.INVISIBLE);

        rlReportInfo = view.findViewById(R.id.rl_dance_report_info);
        llReportInfo = view.findViewById(R.id.ll_report_info);
        lavWebEnter = view.findViewById(R.id.lav_h5_enter);
        // A repeat count of -1 is Lottie's infinite repeat, so this animation loops for as long as
        // it plays.
        lavWebEnter.setRepeatCount(-1);

        rlRankList = view.findViewById(R.id.rl_dance_report_dance_rank);
        llReportTimeAndKcal = view.findViewById(R.id.ll_report_time_kcal);
        llReportRank = view.findViewById(R.id.ll_report_rank);
        tvRank = view.findViewById(R.id.tv_dance_course_rank);

        RelativeLayout item1 = view.findViewById(R.id.rv_item_1);
        RelativeLayout item2 = view.findViewById(R.id.rv_item_2);
        RelativeLayout item3 = view.findViewById(R.id.rv_item_3);
        RelativeLayout item4 = view.findViewById(R.id.rv_item_4);
        RelativeLayout item5 = view.findViewById(R.id.rv_item_5);
        rankItemList.add(item1);
        rankItemList.add(item2);
        rankItemList.add(item3);
        rankItemList.add(item4);
        rankItemList.add(item5);
        final ImageView ivBack = view.findViewById(R.id.iv_dance_course_report_exit);

        final ImageView ivShare = view.findViewById(R.id.iv_share);
        final ImageView bt_share_moments = view.findViewById(R.id.iv_share_moments);
        final ImageView bt_share_wechat = view.findViewById(R.id.iv_share_wechat);
        final ImageView bt_share_saveimg = view.findViewById(R.id.iv_share_saveimg);

        rlDancerInfo = view.findViewById(R.id.rv_dance_course_dancer);
        rlComboInfo = view.findViewById(R.id.rv_dance_course_combo);
        rlPerfectInfo = view.findViewById(R.id.rv_dance_course_perfect);
        rlGoodInfo = view.findViewById(R.id.rv_dance_course_good);
        rlMissInfo = view.findViewById(R.id.rv_dance_course_miss);

        llShareOption = view.findViewById(R.id.ll_share_option);

        tvShareTip = view.findViewById(R.id.tv_tip_share);//优质内容盖层

        RelativeLayout closeView = view.findViewById(R.id.iv_close);
        // Dance route: the share panel starts hidden, and the share icon plus back icon are shown.
        // Tapping share swaps them for the panel and builds the share image at that moment.
        if ("courseReport/dance".equals(mRoute)) {
            isShowShareTip = true;
            ivShare.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fades the panel out while sliding it toward +20 dp. Only after the 200 ms
                    // animation ends is the panel removed and the two icons faded back in, so the
                    // icons and panel never overlap.
                    animatorShareHide(llShareOption, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Icon visibility is set back to VISIBLE before the fade-in starts;
                            // the share click left both icons GONE.
                            llShareOption.setVisibility(View.GONE);
                            ivBack.setVisibility(View.VISIBLE);
                            ivShare.setVisibility(View.VISIBLE);
                            animatorIconShow(ivBack);
                            animatorIconShow(ivShare);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            });


            // Each tap rebuilds the share image from the stored report, so repeated taps restart
            // the 500 ms render.
            ivShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the grade-based tip for good; nothing in this fragment shows it again
                    // after a tap.
                    tvShareTip.setVisibility(View.GONE);
                    // Both icons fade over the same 200 ms in parallel. Only the back icon's end
                    // callback opens the panel, so the panel appears once and not twice.
                    animatorIconHide(ivShare, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ivShare.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animatorIconHide(ivBack, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ivBack.setVisibility(View.GONE);
                            // The panel must be VISIBLE before animatorShareShow, because the fade
                            // animates alpha on a view that was GONE.
                            llShareOption.setVisibility(View.VISIBLE);
                            animatorShareShow(llShareOption);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // Without a report no share copy is built, and shareBitmap keeps any earlier
                    // value or stays null.
                    if (mDanceReportModel != null) {
                        buildShareView(mDanceReportModel);
                    }
                }
            });

            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getActivity can be null once the fragment is detached, so the finish call is
                    // guarded.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });

        } else {
            // Other routes: the panel opens immediately and the share image is built during
            // initView, before showContent fills the on-screen views.
            isShowShareTip = false;
            llShareOption.setVisibility(View.VISIBLE);
            animatorShareShow(llShareOption);
            // Reaches buildShareView with whatever setData stored; that method dereferences
            // courseReport and danceCompleteInfo without checks.
            buildShareView(mDanceReportModel);
            // On this route closing is delegated to the listener instead of animating the panel
            // away.
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onPageClose();
                    }
                }
            });
        }

        // saveImage handles the null or recycled bitmap case itself.
        bt_share_saveimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        // Taps made before the delayed render has finished are ignored because shareBitmap is
        // still null.
        bt_share_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHAT);
                }
            }
        });
        bt_share_moments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shareBitmap != null) {
                    ShareManager.shareImage(shareBitmap, ShareManager.PLATFORM_WECHATMOMENTS);
                }
            }
        });


        // Must be assigned before the scaleReportInfo calls below, which read the flag through
        // their last argument.
        isAllScreen = ScreenUtils.isAllScreenDevice(getActivity());
        //初始父面板里list view 的大小
        int summedPadding = scaleReportInfo(rlDancerInfo, 1f, 0, isAllScreen);
        // The multipliers are successive powers of 0.9 (0.9, 0.81, 0.729, 0.6561), so each row is
        // drawn 10% smaller than the one above. Each call returns the height the row lost, which
        // the next row subtracts from its top margin.
        summedPadding = scaleReportInfo(rlComboInfo, 0.9f, summedPadding, isAllScreen);
        summedPadding = scaleReportInfo(rlPerfectInfo, 0.80999994f, summedPadding, isAllScreen);
        summedPadding = scaleReportInfo(rlGoodInfo, 0.7289999f, summedPadding, isAllScreen);
        scaleReportInfo(rlMissInfo, 0.6560999f, summedPadding, isAllScreen);

        // Only the three numeric labels get the helper's font; the stat counts keep the layout
        // font.
        ViewHelper.setTextFontType(tvScore);
        ViewHelper.setTextFontType(tvTime);
        ViewHelper.setTextFontType(tvKcal);

        // Runs last so that the rows already have their scaled layout params when the entry
        // animations start.
        showContent(mDanceReportModel);
    }

    /**
     * Scales a row about its top-left corner and pulls the following row up by the empty space
     * that scaling leaves. Example at 3 px per dp on a full screen: the height is 108 px and the
     * margin base is 30 px. The combo row at 0.9 gets a top margin of 30 − 0 = 30 and returns
     * round(10.8) = 11. The perfect row at 0.81 gets 30 − 11 = 19 and returns round(20.52) = 21.
     * The good row gets 9, and the miss row gets 30 − 29 = 1.
     */
    private int scaleReportInfo(RelativeLayout layout, float scale, int summedPadding, boolean isBigScreen) {
        // Base row size is 220 × 36 dp in pixels. Non-full screens reduce it to 0.9 before any
        // per-row scale is applied.
        int width = DisplayUtils.dp2px(getActivity(), 220);
        int height = DisplayUtils.dp2px(getActivity(), 36);

        // Changes the existing params in place, so the parent's layout attributes from XML stay
        // set for a row that returns early at scale 1.
        if (!isBigScreen) {
            // 非全面屏 缩小到0.9
            ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
            width = Math.round(width * 0.9f);
            height = Math.round(height * 0.9f);
            layoutParams.width = width;
            layoutParams.height = height;
            layout.setLayoutParams(layoutParams);
        }
        // The top row keeps its XML margin and scale and passes 0 on, so the second row's margin
        // is the full 10 dp.
        if (scale == 1) {
            return 0;
        }
        // Scaling around the default centre pivot would also shift the row's left edge and top
        // edge; a top-left pivot keeps those edges fixed.
        layout.setPivotX(0f);
        layout.setPivotY(0f);//..左上角不变，缩放好像需要支点
        layout.setScaleX(scale);
        layout.setScaleY(scale);
        int realPadding = DisplayUtils.dp2px(getActivity(), 10);
        // A fresh LinearLayout params object replaces the row's earlier one, so the parent must be
        // a LinearLayout, and any other XML attributes on the row are dropped.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        // The scaled row's real top margin is 10 dp minus the gap left by the row above. A gap
        // larger than 10 dp gives a negative margin, which draws the row up over that gap.
        layoutParams.topMargin = realPadding - summedPadding;
        layout.setLayoutParams(layoutParams);
        // The gap this row leaves below itself: its unscaled height times the share removed by the
        // scale.
        return Math.round(height * (1f - scale));
    }


    /**
     * Fills the on-screen report and starts its animations. The three checks stop at a missing
     * model, course report or completion info, leaving the views as inflated.
     */
    private void showContent(DanceReportModel model) {
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        if (ObjectHelper.isIllegal(model.courseReport)) {
            return;
        }

        if (ObjectHelper.isIllegal(model.courseReport.danceCompleteInfo)) {
            return;
        }

        // Stores the model that was checked, so the share-icon handler later builds from this
        // instance.
        this.mDanceReportModel = model;

        // The blurred cover loads asynchronously. buildShareView copies whatever drawable this
        // view holds at that moment.
        if (model.courseReport.courseImg != null) {
            ImageManager.loadBlur(getActivity(), model.courseReport.courseImg.url, ivFrontCover);
        }
        tvCourseName.setText(model.courseReport.courseName);
        tvDancer.setText(String.valueOf(model.courseReport.danceCompleteInfo.dancerCount));
        tvCombo.setText(String.valueOf(model.courseReport.danceCompleteInfo.comboCount));
        tvPerfect.setText(String.valueOf(model.courseReport.danceCompleteInfo.perfectCount));
        tvGood.setText(String.valueOf(model.courseReport.danceCompleteInfo.goodCount));
        tvMiss.setText(String.valueOf(model.courseReport.danceCompleteInfo.missCount));
        // The score is rounded up, so 87.2 shows as 88. Calories are cast and so truncated, so
        // 45.9 shows as 45.
        tvScore.setText(String.valueOf((int) Math.ceil(model.courseReport.courseScore)));
        tvTime.setText(DateHelper.transform((long) model.courseReport.courseCompleteTime));
        tvKcal.setText(String.valueOf((int) (model.courseReport.caloriesConsumed)));
        // Visibility is set both ways, so reusing this helper on a populated view clears an
        // earlier crown.
        showDanceQueen(model.courseReport.danceCompleteInfo.dancingQueen, ivDanceQueen);
        showLevel(ivLevel, model.courseReport.grading);

        // The tip needs an S or A grade and the dance route. Its text is still set at the end of
        // this method in every case, only left hidden.
        if (("S".equals(model.courseReport.grading)
                || "A".equals(model.courseReport.grading))
                && isShowShareTip) {
            tvShareTip.setVisibility(View.VISIBLE);
        }

        // Four evenly spaced keyframes over 1000 ms give an overshoot-and-settle pop: 1.5 to 0.8
        // to 1.2 to 1.
        AnimatorSet animSet = new AnimatorSet();
        // Passes ivLevel directly, so this pop always acts on the on-screen grade icon.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(ivLevel, "scaleX", new float[]{1.5f, 0.8f, 1.2f, 1F});
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(ivLevel, "scaleY", new float[]{1.5f, 0.8f, 1.2f, 1F});
        animSet.setDuration(1000);
        animSet.play(scaleXAnimator).with(scaleYAnimator);
        animSet.start();

        // The three header blocks slide and fade in together after a 500 ms delay.
        animatorReportInfo(rlReportInfo, 500, 500, false, null);
        animatorReportInfo(llReportInfo, 500, 500, false, null);
        animatorReportInfo(llCourseName, 500, 500, false, null);
        // Stat rows start 200 ms apart and each runs 300 ms, so the miss row finishes at 1100 ms.
        animatorReportInfo(rlDancerInfo, 0, 300, true, null);
        animatorReportInfo(rlComboInfo, 200, 300, true, null);
        animatorReportInfo(rlPerfectInfo, 400, 300, true, null);
        animatorReportInfo(rlGoodInfo, 600, 300, true, null);
        // The listener passed for the last row has empty callbacks, so nothing waits on the end of
        // the sequence.
        animatorReportInfo(rlMissInfo, 800, 300, true, new Animator.AnimatorListener() {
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

        // All five rows receive the same background, chosen only by whether the grade is S or A.
        if (model.courseReport != null) {
            showInfoBg(rlDancerInfo, rlComboInfo, rlGoodInfo, rlMissInfo, rlPerfectInfo, model.courseReport.grading);
        }
        // Written onto the model before the model reaches the summary component below.
        boolean isdancetotal = "courseReport/dance".equals(mRoute);
        model.isHideDanceTotalText = isdancetotal;
        // A remotely parsed switch selects between two layouts. When on, a child component shows
        // the daily summary and the current rank. When off, the time and kcal row, the billboard
        // and the new-record badge are shown.
        if (RobustParser.getInstance().getDanceReportTodayDataIsOpen()) {
            JustDanceReportPageInfoComponent component = new JustDanceReportPageInfoComponent();
            // Each call adds a new component into the same container; repeated showContent calls
            // are not deduplicated.
            component.setData(model);
            component.add(getChildFragmentManager(), R.id.rl_dance_report_info_conclusion);

            // Only a positive rank makes the rank block visible.
            showCurrentRank(model.courseReport.currentRank, llReportRank, tvRank);
        } else {
            llReportTimeAndKcal.setVisibility(View.VISIBLE);

            rlRankList.setVisibility(View.VISIBLE);

            // showNewRecord also checks the switch, which is always off on this branch, so only
            // recordBreaking decides here.
            showNewRecord(ivNewRecord, model.courseReport.recordBreaking);

            // Entry i goes into row i of the five prepared rows, so the billboard may hold at most
            // five entries. Rows past the billboard's length keep their XML visibility.
            if (model.billboard != null) {
                for (int i = 0; i < model.billboard.size(); i++) {
                    fillItemInfo(model.billboard.get(i), rankItemList.get(i));
                }
            }
        }

        // nextInt(3) returns 0, 1 or 2, each a valid index into shareTips.
        Random random = new Random();
        int randomResult = random.nextInt(3);//[0,3)
        tvShareTip.setText(shareTips[randomResult]);//花式提示

    }

    // 弹出 ，添加头像、dance total、rank、底部标识等。
    private void buildShareView(final DanceReportModel model) {
        // Holds the share copy's five rank rows in the same order as rankItemList, so billboard
        // index i maps to the same position in both.
        List<RelativeLayout> ItemShareList = new ArrayList<>();
        // Inflated with no parent and never attached. It is measured and drawn only when the
        // delayed task turns it into a bitmap.
        final View vShareView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_ysjd_share_content, null);

        final TextView tvCourseName;
        final TextView tvDancer;
        final TextView tvCombo;
        final TextView tvPerfect;
        final TextView tvGood;
        final TextView tvMiss;
        final TextView tvScore;
        final TextView tvTime;
        final TextView tvKcal;
        final ImageView ivFrontCover;
        final ImageView ivNewRecordView;
        final ImageView ivDanceQueenView;
        final ImageView ivLevel;
        final RelativeLayout rlDancerInfo;
        final RelativeLayout rlComboInfo;
        final RelativeLayout rlPerfectInfo;
        final RelativeLayout rlGoodInfo;
        final RelativeLayout rlMissInfo;
        final RelativeLayout item1;
        final RelativeLayout item2;
        final RelativeLayout item3;
        final RelativeLayout item4;
        final RelativeLayout item5;
        final RelativeLayout rlRankList;
        final RelativeLayout rlDancerInfoConclusion;//整体内容
        final ImageView ivUserAvatar;
        final TextView tvDanceTotalText;
        final TextView tvUserTime;
        final TextView tvUserKcal;
        final TextView tvUserName;
        final ImageView ivNewRecordIconView;
        final TextView tvCurentRank;
        // add 分享内容 附加的view
        tvCourseName = vShareView.findViewById(R.id.tv_dance_course_name);
        tvDancer = vShareView.findViewById(R.id.tv_dance_course_dancer);
        tvCombo = vShareView.findViewById(R.id.tv_dance_course_combo);
        tvPerfect = vShareView.findViewById(R.id.tv_dance_course_perfect);
        tvGood = vShareView.findViewById(R.id.tv_dance_course_good);
        tvMiss = vShareView.findViewById(R.id.tv_dance_course_miss);
        tvScore = vShareView.findViewById(R.id.tv_dance_course_score);
        tvTime = vShareView.findViewById(R.id.tv_dance_course_min);
        tvKcal = vShareView.findViewById(R.id.tv_dance_course_kcal);
        ivFrontCover = vShareView.findViewById(R.id.iv_user_center_front_cover);
        ivNewRecordView = vShareView.findViewById(R.id.iv_new_record);
        ivDanceQueenView = vShareView.findViewById(R.id.iv_dance_dancing_queen);
        ivLevel = vShareView.findViewById(R.id.iv_dance_course_rate);
        rlDancerInfo = vShareView.findViewById(R.id.rv_dance_course_dancer);
        rlComboInfo = vShareView.findViewById(R.id.rv_dance_course_combo);
        rlPerfectInfo = vShareView.findViewById(R.id.rv_dance_course_perfect);
        rlGoodInfo = vShareView.findViewById(R.id.rv_dance_course_good);
        rlMissInfo = vShareView.findViewById(R.id.rv_dance_course_miss);
        item1 = vShareView.findViewById(R.id.rv_item_1);
        item2 = vShareView.findViewById(R.id.rv_item_2);
        item3 = vShareView.findViewById(R.id.rv_item_3);
        item4 = vShareView.findViewById(R.id.rv_item_4);
        item5 = vShareView.findViewById(R.id.rv_item_5);
        rlRankList = vShareView.findViewById(R.id.rl_dance_report_dance_rank);
        rlDancerInfoConclusion = vShareView.findViewById(R.id.rl_share_dance_report_info_conclusion);
        // These summary views are looked up inside the conclusion container, so ids shared with
        // the outer layout, such as iv_new_record, resolve to the container's own views.
        ivUserAvatar = rlDancerInfoConclusion.findViewById(R.id.iv_user_avatar);
        tvDanceTotalText = rlDancerInfoConclusion.findViewById(R.id.tv_dance_total_text);
        tvUserTime = rlDancerInfoConclusion.findViewById(R.id.tv_user_time);
        tvUserKcal = rlDancerInfoConclusion.findViewById(R.id.tv_user_kcal);
        tvUserName = rlDancerInfoConclusion.findViewById(R.id.tv_user_name);
        ivNewRecordIconView = rlDancerInfoConclusion.findViewById(R.id.iv_new_record);
        tvCurentRank = vShareView.findViewById(R.id.tv_dance_course_rank);


        // Order matches the billboard ranks, as in initView.
        ItemShareList.add(item1);
        ItemShareList.add(item2);
        ItemShareList.add(item3);
        ItemShareList.add(item4);
        ItemShareList.add(item5);


        final LinearLayout llReportTime = vShareView.findViewById(R.id.ll_report_time_kcal);
        final LinearLayout llreportRank = vShareView.findViewById(R.id.ll_report_rank);


        // The QR code loads asynchronously. If it has not arrived within the 500 ms render delay,
        // the image is captured without it.
        ImageView ivShareQRCode = vShareView.findViewById(R.id.iv_share_qrcode) ;
        if(model.courseReport.downLoadQRImage != null){
            ImageManager.load(this,model.courseReport.downLoadQRImage.url,ivShareQRCode);
        }


        // Same row scaling as on screen, so the shared image matches the visible report.
        // isAllScreen is read at the time of this call.
        int summedPadding = scaleReportInfo(rlDancerInfo, 1f, 0, isAllScreen);
        summedPadding = scaleReportInfo(rlComboInfo, 0.9f, summedPadding, isAllScreen);
        summedPadding = scaleReportInfo(rlPerfectInfo, 0.80999994f, summedPadding, isAllScreen);
        summedPadding = scaleReportInfo(rlGoodInfo, 0.7289999f, summedPadding, isAllScreen);
        scaleReportInfo(rlMissInfo, 0.6560999f, summedPadding, isAllScreen);

        tvScore.setTypeface(typeface);
        tvTime.setTypeface(typeface);
        tvKcal.setTypeface(typeface);

        // Reuses the on-screen blurred drawable instead of loading again. If that load has not
        // finished, the copy gets whatever the on-screen view currently holds.
        if (model.courseReport.courseImg != null) {
            //重复 通过drawable
            ivFrontCover.setImageDrawable(this.ivFrontCover.getDrawable());
        }
        // Same field mapping and rounding as showContent, applied to the detached views; the model
        // must have courseReport and danceCompleteInfo present.
        tvCourseName.setText(model.courseReport.courseName);
        tvDancer.setText(String.valueOf(model.courseReport.danceCompleteInfo.dancerCount));
        tvCombo.setText(String.valueOf(model.courseReport.danceCompleteInfo.comboCount));
        tvPerfect.setText(String.valueOf(model.courseReport.danceCompleteInfo.perfectCount));
        tvGood.setText(String.valueOf(model.courseReport.danceCompleteInfo.goodCount));
        tvMiss.setText(String.valueOf(model.courseReport.danceCompleteInfo.missCount));
        tvScore.setText(String.valueOf((int) Math.ceil(model.courseReport.courseScore)));
        tvTime.setText(DateHelper.transform((long) model.courseReport.courseCompleteTime));
        tvKcal.setText(String.valueOf((int) (model.courseReport.caloriesConsumed)));
        showDanceQueen(model.courseReport.danceCompleteInfo.dancingQueen, ivDanceQueenView);
        showLevel(ivLevel, model.courseReport.grading);
        if (model.courseReport != null) {
            showInfoBg(rlDancerInfo, rlComboInfo, rlPerfectInfo, rlGoodInfo, rlMissInfo, model.courseReport.grading);
        }
        // Read at build time, so a switch change after showContent can make the share image use a
        // different layout from the screen.
        if (RobustParser.getInstance().getDanceReportTodayDataIsOpen()) {
            rlDancerInfoConclusion.setVisibility(View.VISIBLE);
            tvUserName.setText(LoginController.getUserName());
            if (model.courseReport != null) {
                // Rounded up here, whereas the on-screen kcal truncates: 45.9 shows 46 in this
                // block and 45 on screen.
                tvUserKcal.setText(String.valueOf((int) Math.ceil(model.courseReport.caloriesConsumed)));
                tvUserTime.setText(DateHelper.transformTimeForMinutesUnit((long) model.courseReport.courseCompleteTime));
                // Fills the string resource's two placeholders with today's total time, formatted
                // in minutes, and today's calories rounded up.
                tvDanceTotalText.setText(String.format(BizApplication.getInstance().
                                getResources().getString(R.string.ysjd_report_info_total_text),
                        DateHelper.transformTimeForMinutesUnit((long) model.todayTotalExerciseTime), (int) Math.ceil(model.todayTotalCaloriesConsumed)));
            }
            ImageManager.loadPlaceHolder(getContext(), LoginController.getAvatar(),
                    ivUserAvatar, R.drawable.avatar_male);
            // On the dance route the daily total line is removed from the shared image.
            if ("courseReport/dance".equals(mRoute)) {
                tvDanceTotalText.setVisibility(View.GONE);
            }
            // Only shown, never hidden, so the badge's XML visibility applies when there is no
            // record.
            if (model.courseReport.recordBreaking) {
                ivNewRecordIconView.setVisibility(View.VISIBLE);
            }
            // Uses the share copy's rank block, not the fragment's own fields.
            showCurrentRank(model.courseReport.currentRank, llreportRank, tvCurentRank);

        } else {
            // Time, rank list and badge in the share copy mirror the on-screen branch taken when
            // the switch is off.
            rlRankList.setVisibility(View.VISIBLE);

            llReportTime.setVisibility(View.VISIBLE);
            showNewRecord(ivNewRecordView, model.courseReport.recordBreaking);

            rlRankList.setVisibility(View.VISIBLE);

            // As on screen, entry i fills share row i, so more than five entries would exceed the
            // five rows.
            if (model.billboard != null) {
                for (int i = 0; i < model.billboard.size(); i++) {
                    fillItemInfo(model.billboard.get(i), ItemShareList.get(i));
                }
            }
        }

        // 等布局数据填充后再截取分享图
        UIHandler.postDelayed(500, new Runnable() {
            @Override
            public void run() {
                // The page may have been left within the delay.
                if (getActivity() == null) {
                    return;
                }
                // The view is rendered at the full screen size, converted from pixels to dp before
                // it is passed to the renderer.
                int heightInPx = ScreenUtils.getScreenHeight(getActivity());
                int widthInPx = ScreenUtils.getScreenWidth(getActivity());
                // Replaces any earlier bitmap. Share and save only see the new image once this
                // task has run.
                shareBitmap = SavePicUtils.layout2Bitmap(getActivity(), vShareView,
                        DisplayUtils.px2dp(getActivity(), widthInPx),
                        DisplayUtils.px2dp(getActivity(), heightInPx));
            }
        });
    }

    /**
     * A rank of zero or below leaves the block's visibility unchanged, so a block shown earlier
     * stays visible.
     */
    private void showCurrentRank(int rank, LinearLayout currectRankParentView, TextView currentRankView) {
        if (rank > 0) {
            currectRankParentView.setVisibility(View.VISIBLE);
            currentRankView.setText(String.valueOf(rank));
        }
    }

    /**
     * Sets visibility in both cases, so the same helper serves both the on-screen views and the
     * share copy.
     */
    private void showDanceQueen(boolean isDanceQueen, ImageView imageView) {
        if (isDanceQueen) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The badge shows only for a record when the today-data switch is off. When the switch is on,
     * the record shows in the summary block instead.
     */
    private void showNewRecord(ImageView newRecordImageView, boolean isNewRecord) {
        if (isNewRecord && !RobustParser.getInstance().getDanceReportTodayDataIsOpen()) {
            newRecordImageView.setVisibility(View.VISIBLE);
        } else {
            newRecordImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Grades S and A also start the celebration animation. Anything other than S, A, B or C,
     * including null, shows the D icon.
     */
    private void showLevel(ImageView imageView, String level) {
        // Because showLottie uses the fragment's own lavRating, calling this for the share copy
        // also replays the on-screen animation.
        if ("S".equals(level)) {
            showLottie();
            imageView.setImageResource(R.drawable.dance_level_s);
        } else if ("A".equals(level)) {
            showLottie();
            imageView.setImageResource(R.drawable.dance_level_a);
        } else if ("B".equals(level)) {
            imageView.setImageResource(R.drawable.dance_level_b);
        } else if ("C".equals(level)) {
            imageView.setImageResource(R.drawable.dance_level_c);
        } else {
            imageView.setImageResource(R.drawable.dance_level_d);
        }
    }

    /**
     * Hides the animation view when playback ends or is cancelled. A listener is added on every
     * call and never removed, so listeners accumulate on lavRating.
     */
    private void showLottie() {
        lavRating.setVisibility(View.VISIBLE);
        lavRating.playAnimation();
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
     * Only S and A get the bright background; B, C, D and unknown grades share the other one.
     */
    private void showInfoBg(RelativeLayout rvDancerInfo, RelativeLayout rvComboInfo, RelativeLayout rvPerfectInfo, RelativeLayout rvGoodInfo, RelativeLayout rvMissInfo, String level) {
        if ("S".equals(level) || "A".equals(level)) {
            rvDancerInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rvComboInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rvPerfectInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rvGoodInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
            rvMissInfo.setBackgroundResource(R.drawable.bg_dance_report_level_s_a);
        } else {
            rvDancerInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rvComboInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rvPerfectInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rvGoodInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
            rvMissInfo.setBackgroundResource(R.drawable.bg_dance_report_level_b_c_d);
        }
    }

    /**
     * Shows a billboard row and marks the signed-in user's row. The user is matched by comparing
     * MD5 values of the login id and the entry's id as strings, and the comparison is logged
     * first.
     */
    private void fillItemInfo(BillboardItemModel item, RelativeLayout rvRankItem) {
        rvRankItem.setVisibility(View.VISIBLE);
        TextView tvRankIndex = rvRankItem.findViewById(R.id.tv_item_rank_num);
        RoundedImageView roundedImageView = rvRankItem.findViewById(R.id.iv_item_rank_img);
        TextView tvRankName = rvRankItem.findViewById(R.id.tv_item_rank_name);
        TextView tvRankScore = rvRankItem.findViewById(R.id.tv_item_rank_score);
        tvRankScore.setTypeface(typeface);

        AliLogManager.loge("YSJDreportuserid", MD5Utils.getMd5Value(LoginController.getUserId()) + "_" + MD5Utils.getMd5Value(item.userId + ""));
        // Matching row: red text and a red avatar border. Its avatar falls back to the login
        // avatar when the entry has no picture URL.
        if (MD5Utils.getMd5Value(LoginController.getUserId()).equals(MD5Utils.getMd5Value(item.userId + ""))) {
            tvRankIndex.setTextColor(getResources().getColor(R.color.red_ff2b59));
            tvRankName.setTextColor(getResources().getColor(R.color.red_ff2b59));
            tvRankScore.setTextColor(getResources().getColor(R.color.red_ff2b59));
            roundedImageView.setBorderWidth(2f);
            roundedImageView.setBorderColor(getResources().getColor(R.color.red_ff2b59));
            if (item.profilePicture != null && item.profilePicture.url != null) {
                ImageManager.load(getActivity(), CommonFactory.buildImageUrl(item.profilePicture), roundedImageView);
            } else {
                ImageManager.load(this,LoginController.getAvatar(),roundedImageView);
            }

        } else {
            // Other users' avatars are dimmed to 40% opacity and fall back to the bundled default
            // avatar.
            roundedImageView.setAlpha(0.4f);
            if (item.profilePicture != null && item.profilePicture.url != null) {
                ImageManager.load(getActivity(), CommonFactory.buildImageUrl(item.profilePicture), roundedImageView);
            } else {
                roundedImageView.setImageResource(R.drawable.avatar_male);
            }
        }

        // Rank and name go through String.valueOf, so a null name shows as the text "null".
        tvRankIndex.setText(String.valueOf(item.rank));
        tvRankName.setText(String.valueOf(item.userName));
        // Math.round rounds half up, so a score of 87.5 shows as 88.
        tvRankScore.setText(String.valueOf(Math.round(item.score)));

    }


    /**
     * Slides a view to a fixed translation while fading it from 0 to 1, after startDelay
     * milliseconds.
     */
    private void animatorReportInfo(View view, int startDelay, int duration, boolean isDanceInfo, Animator.AnimatorListener listener) {
        AnimatorSet animSet = new AnimatorSet();
        // Non-full screens use 36 dp for stat rows, matching their 0.9 size reduction; header
        // blocks always use 40 dp.
        int translation = (isDanceInfo && !isAllScreen) ? 36 : 40;
        // With a single value, the animator starts from the view's current translationX, so a
        // second run starts from where the first ended.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", new float[]{DisplayUtils.dp2px(getActivity(), translation)});
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", new float[]{0f, 1.0f});
        animSet.setDuration(duration);
        animSet.setStartDelay(startDelay);
        animSet.play(translationX).with(alpha);
        // A null listener is allowed here, unlike the share hide and icon hide helpers, which add
        // theirs unconditionally.
        if (listener != null) {
            animSet.addListener(listener);
        }
        animSet.start();
    }

    /**
     * Slides the panel toward +20 dp while fading it out; the caller's listener hides it once the
     * fade ends.
     */
    private void animatorShareHide(LinearLayout view, Animator.AnimatorListener listener) {
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", new float[]{DisplayUtils.dp2px(getActivity(), 20)});
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", new float[]{1.0f, 0f});
        animSet.setDuration(200);
        animSet.play(translationX).with(alpha);
        animSet.addListener(listener);
        animSet.start();
    }

    /**
     * Targets −20 dp, so each show and hide moves the panel between fixed offsets rather than by a
     * relative step.
     */
    private void animatorShareShow(LinearLayout view) {
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", new float[]{DisplayUtils.dp2px(getActivity(), -20)});
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", new float[]{0f, 1.0f});
        animSet.setDuration(200);
        animSet.play(translationX).with(alpha);
        animSet.start();

    }

    /**
     * A 200 ms fade to 0; the caller sets GONE in the end callback, because alpha alone keeps the
     * icon clickable.
     */
    private void animatorIconHide(ImageView view, Animator.AnimatorListener listener) {
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", new float[]{1.0f, 0f});
        animSet.setDuration(200);
        animSet.play(alpha);
        animSet.addListener(listener);
        animSet.start();
    }


    /**
     * Starts from 0 alpha, so the icon jumps to transparent before fading in, whatever its current
     * alpha.
     */
    private void animatorIconShow(ImageView view) {
        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "Alpha", new float[]{0f, 1.0f});
        animSet.setDuration(200);
        animSet.play(alpha);
        animSet.start();
    }


    /**
     * Public, so code outside this fragment can also save the current share image.
     */
    public void saveImage() {
        // A bitmap that is missing or already recycled skips the permission request entirely,
        // without any message.
        if (shareBitmap != null && !shareBitmap.isRecycled()) {
            Acp.getInstance(getActivity()).request(new AcpOptions.Builder()
                            .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .build(),
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            // A success toast appears only when the save helper returns 2; every
                            // other result ends silently.
                            if (SavePicUtils.saveImageToGallery(getActivity(), shareBitmap) == 2) {
                                ToastManager.show(getActivity(), "保存成功");
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            // Any denied permission shows the failure toast, and nothing is saved.
                            ToastManager.show(getActivity(), "保存失败，未获取到权限！");
                        }
                    });
        }

    }


    /**
     * The listener is held until it is replaced; passing null turns the close action on the
     * non-dance route into a no-op.
     */
    public void setOnPageChangeListener(JDSharePageChangeListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Callback to the host, fired when the close button is tapped on the non-dance route.
     */
    public interface JDSharePageChangeListener {
        void onPageClose();
    }

}
