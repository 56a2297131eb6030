/*
 * Builds a vertical list of battle result rows, one per ReportModel in list order, each with a
 * rank number, an optional crown on the first row, avatar, name, score, a progress bar and zero to
 * five stars. Callers chain setReportList, setCourseModel and setNeedAnim, then call show. show
 * derives the full score from the course's dance grooves and hands each report to showUserRank,
 * which inflates and appends the row. When animation is requested, the bar and stars are left
 * invisible here. Detaching stops any held countdown helpers and drops the list and course, so
 * show does nothing until both are set again.
 */
package com.rennorel.android.biz.course.justdance.battle.online.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.ReportModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.ViewHelper;
import com.rennorel.android.core.CountDownHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.ScreenUtils;
import com.growingio.android.sdk.autoburry.VdsAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户排名，对战结果信息显示View
 */

public class UserRankInfoView extends LinearLayout {

    private Context mContext;

    private List<ReportModel> mCourseReportList;

    /**
     * Read once at construction; the bar widths in showUserRank are fractions of it.
     */
    private int screenWidth;

    /**
     * Set in show to 100 points per dance groove. It keeps its previous value (0 at first) when
     * the course has no grooves, and while it is 0 every percent stays 0.
     */
    private float fullMarks;

    private static final float DEF_STAGE_ONE   = 0.1f;
    private static final float DEF_STAGE_TWO   = 0.2f;
    private static final float DEF_STAGE_THREE = 0.4f;
    private static final float DEF_STAGE_FOUR  = 0.6f;
    private static final float DEF_STAGE_FIVE  = 0.8f;

    /**
     * Lower bounds of the one- to five-star bands read by getStarCount; they are public, so
     * callers may change them before show.
     */
    public float stageOne   = DEF_STAGE_ONE;
    public float stageTwo   = DEF_STAGE_TWO;
    public float stageThree = DEF_STAGE_THREE;
    public float stageFour  = DEF_STAGE_FOUR;
    public float stageFive  = DEF_STAGE_FIVE;

    private CourseModel mCourseModel;

    private boolean isNeedAnim = false;

    /**
     * Helpers stopped and released by onStop; after that the field is null and onStop returns at
     * once.
     */
    private List<CountDownHelper> countDownHelperList;

    public UserRankInfoView(Context context) {
        super(context);
        init(context);
    }

    public UserRankInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserRankInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        countDownHelperList = new ArrayList<>();
        mContext = context;
        screenWidth = ScreenUtils.getScreenWidth(mContext);
    }

    /**
     * Removes rows already added, because show only appends; call this before each show to avoid
     * duplicate rows.
     */
    public UserRankInfoView setReportList(List<ReportModel> reportList) {
        removeAllViews();
        mCourseReportList = reportList;
        return this;
    }

    public UserRankInfoView setCourseModel(CourseModel courseModel) {
        mCourseModel = courseModel;
        return this;
    }

    public UserRankInfoView setNeedAnim(boolean isNeedAnim) {
        this.isNeedAnim = isNeedAnim;
        return this;
    }

    /**
     * Draws nothing unless both a course and a report list are set; needCrown puts the crown on
     * the first row only.
     */
    public void show(boolean needCrown) {
        if (mCourseModel == null) {
            return;
        }
        if (mCourseReportList == null) {
            return;
        }
        if (mCourseModel.danceGroove != null && mCourseModel.danceGroove.size() > 0) {
            // For example, 3 grooves give fullMarks 300.
            fullMarks = mCourseModel.danceGroove.size() * 100;
        }
        int size = mCourseReportList.size();
        for (int i = 0; i < size; i++) {
            ReportModel model = mCourseReportList.get(i);
            // A null entry ends the loop, so no row is added for it or for any report after it.
            if (model == null) {
                return;
            }
            showUserRank(model, i, mContext, fullMarks, needCrown);
        }
    }

    /**
     * Row index i gives the shown rank i + 1 and decides the crown; fullMarks turns the score into
     * the percent that drives both the star count and the bar width.
     */
    private void showUserRank(ReportModel reportModel, int i, Context context, float fullMarks, boolean needCrown) {
        View v_user_content = LayoutInflater.from(context).inflate(R.layout.item_ysln_user_report, null);
        RelativeLayout v_progress = v_user_content.findViewById(R.id.v_progress);
        TextView tv_user_score = v_user_content.findViewById(R.id.tv_user_score);
        TextView tv_user_name = v_user_content.findViewById(R.id.tv_user_name);
        RelativeLayout v_user_progress_container = v_user_content.findViewById(R.id.v_user_progress_container);
        LinearLayout v_user_star_container = v_user_content.findViewById(R.id.v_user_star_container);
        TextView tv_user_rank = v_user_content.findViewById(R.id.tv_user_rank);
        ImageView iv_user_crown = v_user_content.findViewById(R.id.iv_user_crown);
        // Rows are appended in call order, so the order of the report list is the displayed
        // ranking.
        addView(v_user_content);

        // Kept hidden until the end of this method, where it is shown only when no animation is
        // requested.
        v_user_progress_container.setVisibility(INVISIBLE);
        VdsAgent.onSetViewVisibility(v_user_progress_container, INVISIBLE);
        float percent = 0;
        if (fullMarks > 0) {
            // For example, a score of 150 out of 300 gives 0.5.
            percent = (reportModel.courseScore / fullMarks);
        }

        if (i == 0 && needCrown) {
            iv_user_crown.setVisibility(VISIBLE);
        } else {
            iv_user_crown.setVisibility(GONE);
        }

        tv_user_rank.setTypeface(CommonFactory.getCommonTextTypeface(context));
        tv_user_rank.setText((i + 1) + ".");

        showStar(v_user_star_container, percent, context);

        if (reportModel.user != null) {
            if (!TextUtils.isEmpty(reportModel.user.userName)) {
                tv_user_name.setText(reportModel.user.userName);
            }

            CircleImageView iv_user_avatar = v_user_content.findViewById(R.id.iv_user_avatar);
            // The cast needs the context to be an Activity; any other context type throws
            // ClassCastException.
            ImageManager.loadPlaceHolder((Activity) context, reportModel.user.avatarUrl, iv_user_avatar, R.drawable
                    .default_avater_male);

            if (reportModel.danceCompleteInfo != null && reportModel.danceCompleteInfo.playerColor != null && !TextUtils
                            .isEmpty(reportModel.danceCompleteInfo.playerColor)) {
                iv_user_avatar.setBorderWidth(DisplayUtils.dp2px(context, 2));
                String color = reportModel.danceCompleteInfo.playerColor;
                // A colour without '#', such as FF5A00, becomes #FF5A00 so that Color.parseColor
                // accepts it; the same string colours the avatar border and the bar gradient, and
                // a string parseColor cannot read throws IllegalArgumentException.
                if (!reportModel.danceCompleteInfo.playerColor.contains("#")) {
                    color = "#" + color;
                }

                iv_user_avatar.setBorderColor(Color.parseColor(color));
                v_progress.setBackground(ViewHelper.getGridientShape(color, GradientDrawable.Orientation.LEFT_RIGHT));
            }
        }

        // Rounded up, so 87.2 shows as 88.
        tv_user_score.setText(String.valueOf((int) Math.ceil(reportModel.courseScore)));

        // Width runs from 30% of the screen at percent 0 to 60% at percent 1; with a 1080 px
        // screen and percent 0.5 it is 324 + 162 = 486 px.
        int progressWidth = (int) (0.3 * screenWidth + (0.3 * screenWidth) * percent);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v_progress.getLayoutParams();
        layoutParams.width = progressWidth;
        v_progress.setLayoutParams(layoutParams);

        // Without animation, the bar and every star created by showStar become visible now;
        // otherwise they stay invisible here.
        if (!isNeedAnim) {
            v_user_progress_container.setVisibility(VISIBLE);
            VdsAgent.onSetViewVisibility(v_user_progress_container, VISIBLE);
            for (int j = 0; j < v_user_star_container.getChildCount(); j++) {
                ImageView star = (ImageView) v_user_star_container.getChildAt(j);
                star.setVisibility(VISIBLE);
            }
        }

    }

    /**
     * Adds getStarCount(percent) stars of 11 by 11 dp, all invisible; showUserRank decides whether
     * they become visible.
     */
    private void showStar(LinearLayout v_user_star_container, float percent, Context context) {
        int starCount = getStarCount(percent);

        for (int i = 0; i < starCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.ysln_star);
            LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(DisplayUtils.dp2px(context, 11),
                    DisplayUtils.dp2px(context, 11));
            imageView.setLayoutParams(mLayoutParams);
            v_user_star_container.addView(imageView);
            imageView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Each band includes its lower bound. With the defaults, 0.5 falls in [0.4, 0.6) and gives 3
     * stars, 0.8 and above give 5, and anything below 0.1 (including negatives) gives 0.
     */
    private int getStarCount(float percent) {
        int starCount = 0;
        if (percent < stageOne) {
            starCount = 0;
        } else if (percent >= stageOne && percent < stageTwo) {
            starCount = 1;
        } else if (percent >= stageTwo && percent < stageThree) {
            starCount = 2;
        } else if (percent >= stageThree && percent < stageFour) {
            starCount = 3;
        } else if (percent >= stageFour && percent < stageFive) {
            starCount = 4;
        } else if (percent >= stageFive) {
            starCount = 5;
        }
        return starCount;
    }

    /**
     * Stops each non-null helper and then nulls the list, so a second call does nothing.
     */
    public void onStop() {
        if (countDownHelperList != null && !countDownHelperList.isEmpty()) {
            for (int i = 0; i < countDownHelperList.size(); i++) {
                CountDownHelper countDownHelper = countDownHelperList.get(i);
                if (countDownHelper != null) {
                    countDownHelper.stop();
                }
            }
            countDownHelperList.clear();
            countDownHelperList = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Because the list and course are dropped after the helpers stop, show returns early until
        // both setters are called again.
        onStop();

        mCourseReportList = null;
        mCourseModel = null;
    }
}
