/*
 * Each start overload builds an intent with courseId and entrance. initData reads it and calls
 * fetchData, which stores the dance detail reply in mDanceDetailModel and draws it in showContent.
 * The intro and comment fragments and the tabs are built once per course; a different positive
 * courseId from onNewIntent calls resetPages so the next reply rebuilds them. The start button
 * checks danceStatus and the chosen mirror mode before handing off to YSBSCourseService, and
 * canStartDanceCourse blocks a second start until onStop. Pay-success and report-exit events
 * reload the detail.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.fragment.app.Fragment;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.justdance.constants.YSJDCourseStartEntrance;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCourseDetailTabLayoutAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.view.CommentInputView;
import com.rennorel.android.biz.course.justdance.solo.view.TabIndicatorView;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDSelectModeView;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceDetailModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 舞蹈详情页：简介（难度、时长、排行、点赞收藏、加入舞单、PK）与评论两个页签，底部选择跳舞模式并开始跳舞。
 * 服务端 danceStatus：0 已下线，1 可跳，2 未解锁（去购买页）。
 * 路由 /app/YSJDCourseDetailActivity（int courseId）。舞蹈报告退出时不带参数再次打开本页，此时沿用已有的课程。
 */
public class YSJDCourseDetailActivity extends BaseActivity {

    private static final String TAG = YSJDCourseDetailActivity.class.getSimpleName();

    public static final String KEY_COURSE_ID = "courseId";
    public static final String KEY_ENTRANCE = "entrance";
    public static final String KEY_DANCE_MENU_ID = "danceMenuId";
    public static final String KEY_DANCE_MENU_NAME = "danceMenuName";
    public static final String KEY_USER_COURSE_ID = "userCourseId";
    public static final String KEY_COMMENT = "comment";

    /** 从本页打开购买页的入口值 */
    private static final int PAY_ENTRANCE_DANCE_DETAIL = 1;

    /**
     * One of these is picked at random as the comment input hint; showContent replaces it when the
     * dance has no comments.
     */
    private final String[] hintTexts = {"说点什么吧，也许有人和你感同身受", "评论一句，也许就热门了呢", "随舞而起，有感而发"};

    private ImageView ivCourseImage;
    private ImageView ivCourseImageCover;
    private RelativeLayout rlSelectMode;
    private LinearLayout llUnSelectMode;
    private ImageView ivUnSelectUpDown;
    private ImageView ivSelected;
    private YSJDSelectModeView selectModeView;
    private LinearLayout llStartContainer;
    private LinearLayout llStartDance;
    private TextView tvStart;
    private RelativeLayout rlTabLayout;
    private TabIndicatorView indicatorView;
    private TabLayout tabLayout;
    private InterceptTouchViewPager viewPager;
    private CommentInputView vInput;

    private YSJDCourseDetailIntroFragment introFragment;
    private YSJDCommentFragment commentFragment;
    private List<Fragment> fragmentList;
    private LoadingHelper loadingHelper;

    /**
     * 0 means no course; fetchData sends nothing until a positive id has been read.
     */
    private int mCourseId;
    private int mEntrance;
    private int mDanceMenuId;
    private String mDanceMenuName = "";
    private int mUserCourseId;
    /**
     * Non-null only when the page was opened from a comment; the comment fragment receives it, and
     * initTabLayout opens on the comment tab.
     */
    private CommentModel mCommentModel;

    private DanceDetailModel mDanceDetailModel;
    /**
     * Taken from the detail reply, then adjusted by the comment fragment's add and delete callback
     * to keep the tab title current.
     */
    private int commentCount;

    /**
     * 0 means no mode chosen yet; startDance opens the picker while it stays 0 and the picker is
     * enabled.
     */
    private int mSelectMode = 0;
    /**
     * Comes from remote config; when false, the mode row is hidden and startDance skips the mode
     * check.
     */
    private boolean mCanShowSelectPage = true;
    //防止重复进入舞蹈流程
    private boolean canStartDanceCourse = true;
    /**
     * Prevents overlapping detail requests; both callbacks clear it before doing anything else.
     */
    private boolean isRequestingDetail = false;
    /**
     * Set by the pay-success event and consumed in onResume, so the reload waits until the page is
     * visible again.
     */
    private boolean isPaySuccessRefreshData = false;

    /**
     * 首页 H5、个人页、搜索、深链等入口
     */
    public static void start(Context context, int courseId, int entrance) {
        Intent intent = buildIntent(context, courseId, entrance);
        context.startActivity(intent);
    }

    /**
     * 从舞单的舞蹈列表进入
     */
    public static void start(Context context, int courseId, int danceMenuId, int entrance, String danceMenuName) {
        Intent intent = buildIntent(context, courseId, entrance);
        intent.putExtra(KEY_DANCE_MENU_ID, danceMenuId);
        intent.putExtra(KEY_DANCE_MENU_NAME, danceMenuName);
        context.startActivity(intent);
    }

    /**
     * 从课程列表（用户课程）进入
     */
    public static void start(Context context, int courseId, int entrance, int userCourseId) {
        Intent intent = buildIntent(context, courseId, entrance);
        intent.putExtra(KEY_USER_COURSE_ID, userCourseId);
        context.startActivity(intent);
    }

    /**
     * 从消息中心的评论进入，打开后切到评论页签
     */
    public static void start(Context context, int entrance, CommentModel commentModel) {
        // commentModel must be non-null, because its courseId becomes the page's course.
        Intent intent = buildIntent(context, commentModel.courseId, entrance);
        intent.putExtra(KEY_COMMENT, commentModel);
        context.startActivity(intent);
    }

    private static Intent buildIntent(Context context, int courseId, int entrance) {
        Intent intent = new Intent(context, YSJDCourseDetailActivity.class);
        intent.putExtra(KEY_COURSE_ID, courseId);
        intent.putExtra(KEY_ENTRANCE, entrance);
        // An activity started from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_course_detail;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        if (titleBarView != null) {
            titleBarView.setTransparent();
            titleBarView.setLeftButtonWhite();
        }

        ivCourseImage = findViewById(R.id.iv_course_detail_image);
        ivCourseImageCover = findViewById(R.id.iv_course_detail_cover);

        // ================== 选择模式 ==========================
        mCanShowSelectPage = RobustParser.getInstance().canJustDanceMirrorSelect();
        // True once a mode has been picked before; only then is the saved or default mode applied
        // at startup.
        boolean hasShowSelectMode = SPManager.getInstance().getBoolean(this, "just_dance_new_select_mode_has_show", false);
        int defaultMode = RobustParser.getInstance().getJustDanceDefaultMode();
        int userSelectMode = SPManager.getInstance().getInt(this, "just_dance_user_select_mirror_mode", 0);
        rlSelectMode = findViewById(R.id.rl_course_menu_select_mode);
        llUnSelectMode = findViewById(R.id.ll_course_menu_unselect);
        ivUnSelectUpDown = findViewById(R.id.iv_course_menu_unselect_up_down);
        ivSelected = findViewById(R.id.iv_course_menu_selected);
        selectModeView = findViewById(R.id.smv_couse_menu_choose);
        selectModeView.setOnSelectModeClick(new YSJDSelectModeView.OnSelectModeClick() {
            @Override
            public void onExplainClick() {
                BizWebViewActivity.start(YSJDCourseDetailActivity.this, "https://h5.example/app/dance/explainProjection");
            }

            @Override
            public void onModeSelect(int selectMode) {
                onModeSelected(selectMode, false);
            }

            @Override
            public void onViewShowOrHide(boolean isShow, int mode) {
                // Closing the picker resets the start label and arrow. Opening it re-applies the
                // given mode with the full "after select" label.
                if (!isShow) {
                    tvStart.setText(R.string.ysjd_course_detail_start);
                    ivUnSelectUpDown.setImageResource(R.drawable.ysjd_mode_unselect_down);
                } else {
                    onModeSelected(mode, false);
                }
                llStartContainer.setBackground(getResources().getDrawable(isShow ? R.drawable.shape_no_corner_white : R.drawable.shape_course_motion_list));
            }
        });
        // Tapping the mode row toggles the picker; with isStart false, an open picker is simply
        // closed.
        rlSelectMode.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(rlSelectMode.getId())) {
                return;
            }
            showOrHideSelectPage(false);
        });

        llStartContainer = findViewById(R.id.rl_course_menu_start);
        llStartDance = findViewById(R.id.ll_course_menu_start);
        tvStart = findViewById(R.id.tv_course_menu_start);
        llStartDance.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(llStartDance.getId())) {
                return;
            }
            startDance();
        });

        vInput = findViewById(R.id.v_menu_comment_reply);
        // Picks one of the three hints at random on each creation.
        vInput.setInputHint(hintTexts[new Random().nextInt(hintTexts.length)]);
        vInput.setAvatar(LoginController.getAvatar());
        vInput.setInputClickListener(() -> {
            if (DisplayUtils.isFastDoubleClickNew(vInput.getId())) {
                return;
            }
            // The comment fragment exists only after the first detail reply, so earlier taps do
            // nothing.
            if (commentFragment != null) {
                commentFragment.showInputMsgDialog(-1, -1, null, false);
            }
        });

        if (mCanShowSelectPage) {
            rlSelectMode.setVisibility(View.VISIBLE);
            // 用户选过的模式优先于远端默认值
            if (userSelectMode != 0) {
                defaultMode = userSelectMode;
            }
            selectModeView.setSelectMode(defaultMode, false);
            // Without an earlier pick, mSelectMode stays 0 even though the view shows the default
            // mode, so the first start opens the picker for an explicit choice.
            if (hasShowSelectMode) {
                onModeSelected(defaultMode, true);
            }
        } else {
            rlSelectMode.setVisibility(View.GONE);
        }

        viewPager = findViewById(R.id.vp_course_detail);
        tabLayout = findViewById(R.id.tl_course_detail);
        rlTabLayout = findViewById(R.id.rl_tablayout);
        indicatorView = findViewById(R.id.v_course_detail_indicator);
        // The indicator is sized for two tabs; initTabLayout shows it only when the comment tab
        // exists.
        indicatorView.init(2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showBottomBar(tab.getPosition());
                indicatorView.smoothSlideTo(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        loadingHelper = new LoadingHelper();
    }

    @Override
    public void initData() {
        readIntent(getIntent());
        fetchData();
    }

    private void readIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        mCourseId = intent.getIntExtra(KEY_COURSE_ID, 0);
        // A missing entrance defaults to the dance-detail entrance.
        mEntrance = intent.getIntExtra(KEY_ENTRANCE, YSJDCourseStartEntrance.ENTRANCE_DANCE_DETAIL);
        mDanceMenuId = intent.getIntExtra(KEY_DANCE_MENU_ID, 0);
        String menuName = intent.getStringExtra(KEY_DANCE_MENU_NAME);
        mDanceMenuName = menuName == null ? "" : menuName;
        mUserCourseId = intent.getIntExtra(KEY_USER_COURSE_ID, 0);
        mCommentModel = (CommentModel) intent.getSerializableExtra(KEY_COMMENT);
        AliLogManager.loge(TAG, "courseId == " + mCourseId + " entrance == " + mEntrance + " danceMenuId == " + mDanceMenuId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 舞蹈报告退出时不带参数回到本页：沿用当前课程，只刷新（排行、次数）
        if (intent != null && intent.getIntExtra(KEY_COURSE_ID, 0) > 0
                && intent.getIntExtra(KEY_COURSE_ID, 0) != mCourseId) {
            // setIntent makes later getIntent calls return the new intent as well.
            setIntent(intent);
            readIntent(intent);
            resetPages();
        }
        fetchData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaySuccessRefreshData) {
            isPaySuccessRefreshData = false;
            fetchData();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-enables start once this page is no longer visible, for example after the dance flow
        // has opened on top of it.
        canStartDanceCourse = true;
    }

    public void fetchData() {
        // A call made while a request is running is dropped, not queued, so an event-triggered
        // reload during a fetch is lost.
        if (mCourseId <= 0 || isRequestingDetail) {
            return;
        }
        isRequestingDetail = true;
        showLoading();
        Map<String, String> postParams = BizCommonFieldMap.buildCommonFieldMap();
        postParams.put("courseId", String.valueOf(mCourseId));
        // The user course and dance menu ids are sent only when positive.
        if (mUserCourseId > 0) {
            postParams.put("userCourseId", String.valueOf(mUserCourseId));
        }
        if (mDanceMenuId > 0) {
            postParams.put("danceMenuId", String.valueOf(mDanceMenuId));
        }
        BizRequest.getInstance().fetchDanceDetail(postParams, new RequestListener<BaseModel<DanceDetailModel>>() {
            @Override
            public void onResponse(BaseModel<DanceDetailModel> response) {
                // The flag and the loading dialog are cleared before the finishing check, so
                // neither stays set when the page closes first.
                isRequestingDetail = false;
                hideLoading();
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // On a refusal or a missing course, the content already shown stays as it was; the
                // server hint is toasted when present.
                if (response == null || response.isIllegal() || ObjectHelper.isIllegal(response.data)
                        || response.data.danceCourse == null) {
                    if (response != null && !TextUtils.isEmpty(response.getHint())) {
                        ToastManager.show(YSJDCourseDetailActivity.this, response.getHint());
                    }
                    return;
                }
                mDanceDetailModel = response.data;
                showContent();
            }

            @Override
            public void onFailure(Throwable t) {
                isRequestingDetail = false;
                hideLoading();
                LogHelper.i(TAG, "fetchDanceDetail onFailure " + t);
            }
        });
    }

    @Override
    public void showContent() {
        if (mDanceDetailModel == null || mDanceDetailModel.danceCourse == null) {
            return;
        }
        CourseModel course = mDanceDetailModel.danceCourse;
        // 竖屏视频与课程并列下发，开始跳舞前放回课程里
        if (course.portraitCourseVideo == null) {
            course.portraitCourseVideo = mDanceDetailModel.portraitCourseVideo;
        }
        // The count from the reply overwrites any local changes made since the last load.
        commentCount = mDanceDetailModel.commentCount;

        String image = course.image != null ? CommonFactory.buildImageUrl(course.image) : "";
        ImageManager.loadPlaceHolder(this, image, ivCourseImage, R.drawable.ysjd_empty_menu_cover);
        ImageManager.loadBlur(this, image, ivCourseImageCover, R.drawable.ysjd_empty_menu_cover);
        if (titleBarView != null) {
            titleBarView.setCenterText(course.courseName);
            // Opaque white title text over the blurred cover image.
            titleBarView.setCenterTextColor(0xffffffff);
        }

        // Can run on every reload: initFragment and initTabLayout build things only once per
        // course and otherwise just pass the new model to the intro fragment.
        initFragment();
        initTabLayout();
        if (commentCount == 0) {
            vInput.setInputHint("发表评论，抢沙发喽");
        }
        // Re-applies the bottom bar for the visible tab, because danceStatus may have changed
        // since the last load.
        showBottomBar(viewPager.getCurrentItem());
    }

    private void initFragment() {
        if (introFragment == null) {
            // The model goes to newInstance only the first time; later reloads reach the fragment
            // through setData.
            introFragment = YSJDCourseDetailIntroFragment.newInstance(mDanceDetailModel, mEntrance);
        }
        // setData also reads the entrance (PK button); before the view exists it only keeps the model
        introFragment.setData(mDanceDetailModel);
        if (commentFragment != null) {
            return;
        }
        commentFragment = YSJDCommentFragment.newInstance(YSJDCommentFragment.PAGE_TYPE_DANCE, mCourseId, mCommentModel);
        commentFragment.setCommentFragmentListener((isDelete, number) -> {
            // Example: 10 comments and a delete callback with number 3 leave 7, and the tab title
            // is updated at once.
            commentCount = isDelete ? commentCount - number : commentCount + number;
            setCommentTabText();
        });
    }

    private void initTabLayout() {
        // Runs once per course; resetPages sets fragmentList to null to allow a rebuild.
        if (fragmentList != null) {
            return;
        }
        // The comment tab exists only when remote config enables dance comments; with a single
        // page the tab strip is hidden.
        if (!RobustParser.getInstance().getDanceCommentIsOpen()) {
            fragmentList = Arrays.asList(introFragment);
        } else {
            fragmentList = Arrays.asList(introFragment, commentFragment);
        }
        YSJDCourseDetailTabLayoutAdapter adapter = new YSJDCourseDetailTabLayoutAdapter(getSupportFragmentManager());
        adapter.setFragmentList(fragmentList);
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates the tabs from the adapter, so the custom tab views must be
        // set after it.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setCustomView(getTabView("简介"));
        if (fragmentList.size() == 2) {
            tabLayout.getTabAt(1).setCustomView(getTabView("评论"));
            setCommentTabText();
            indicatorView.setVisibility(View.VISIBLE);
            rlTabLayout.setVisibility(View.VISIBLE);
            // 从评论进入时直接切到评论页签
            if (mCommentModel != null) {
                viewPager.setCurrentItem(1);
            }
        } else {
            rlTabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 换了课程（新的 courseId 到达）时丢掉旧页签，下次 showContent 重建
     */
    private void resetPages() {
        introFragment = null;
        commentFragment = null;
        fragmentList = null;
        mDanceDetailModel = null;
        if (viewPager != null) {
            // Clearing the adapter makes the pager drop the old course's pages before new
            // fragments are created.
            viewPager.setAdapter(null);
        }
    }

    private void setCommentTabText() {
        // Returns without effect when there is no comment tab, which covers comments being
        // switched off.
        if (tabLayout == null || tabLayout.getTabCount() < 2) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab == null || tab.getCustomView() == null) {
            return;
        }
        TextView tabTitle = tab.getCustomView().findViewById(R.id.tv_course_tab);
        if (tabTitle != null) {
            // The count follows the title only when it is above zero; zero or a negative count
            // shows the bare title.
            tabTitle.setText(commentCount > 0 ? String.format(Locale.getDefault(), "评论 %d", commentCount) : "评论");
        }
    }

    /**
     * 简介页签显示开始按钮（已下线的舞蹈不显示），评论页签显示评论输入条
     */
    private void showBottomBar(int position) {
        if (position == 0) {
            vInput.setVisibility(View.GONE);
            // The start bar stays hidden until the detail has loaded, and while the dance is
            // offline.
            boolean offline = mDanceDetailModel != null && mDanceDetailModel.danceCourse != null
                    && mDanceDetailModel.danceCourse.danceStatus == 0;
            llStartContainer.setVisibility(mDanceDetailModel == null || offline ? View.GONE : View.VISIBLE);
        } else {
            llStartContainer.setVisibility(View.GONE);
            // The comment tab closes an open mode picker, because the start bar it belongs to is
            // hidden there.
            if (selectModeView.isShowing()) {
                selectModeView.hide();
            }
            vInput.setVisibility(View.VISIBLE);
        }
    }

    private View getTabView(String tabText) {
        View tabView = LayoutInflater.from(this).inflate(R.layout.item_course_detail_tab, null);
        TextView tabTitle = tabView.findViewById(R.id.tv_course_tab);
        tabTitle.setText(tabText);
        return tabView;
    }

    /**
     * 开始跳舞：未解锁的舞蹈去购买页，已下线的舞蹈提示；未选模式时先选模式
     */
    private void startDance() {
        if (mDanceDetailModel == null || mDanceDetailModel.danceCourse == null) {
            return;
        }
        CourseModel course = mDanceDetailModel.danceCourse;
        // Checks run in this order: locked goes to the pay page, not playable shows a toast, no
        // mode opens the picker, and then the repeat-start guard applies.
        if (course.danceStatus == 2) {
            YSJDPayActivity.start(this, PAY_ENTRANCE_DANCE_DETAIL);
            return;
        }
        if (course.danceStatus != 1) {
            // Uses the server's offline tip when one is given, and a fixed text otherwise.
            ToastManager.show(this, TextUtils.isEmpty(mDanceDetailModel.offlineToastTip) ? "舞蹈已下线" : mDanceDetailModel.offlineToastTip);
            return;
        }
        // Applies only when the picker is enabled; with it off, mode 0 is passed through to the
        // start call.
        if (mCanShowSelectPage && mSelectMode == 0) {
            showOrHideSelectPage(true);
            return;
        }
        if (!canStartDanceCourse) {
            return;
        }
        //不是乐播镜像时关闭乐播镜像
        if (mSelectMode != 1) {
            BizCache.getInstance().setLeboMirror(false);
        }
        if (selectModeView.isShowing()) {
            selectModeView.hide();
        }
        canStartDanceCourse = false;
        if (mUserCourseId > 0) {
            // A positive user course id from the intent is written into the course model before
            // the hand-off.
            course.userCourseId = mUserCourseId;
        }
        // Recomputed from mDanceMenuId instead of using mEntrance: a positive menu id selects the
        // menu-detail entrance.
        int startEntrance = mDanceMenuId > 0 ? YSJDCourseStartEntrance.ENTRANCE_DANCE_MENU_DETAIL : YSJDCourseStartEntrance.ENTRANCE_DANCE_DETAIL;
        // Both service flags are reset, so this start is not treated as started from a dance menu
        // or as continuous.
        YSBSCourseService.getInstance().setJDCourseProcessStartByDanceMenu(false);
        YSBSCourseService.getInstance().setJustDanceIsContinuous(false);
        YSBSCourseService.getInstance().startJustDanceWithModel(this, course, mDanceMenuId, startEntrance, mSelectMode, mDanceMenuName);
    }

    /**
     * @param selectMode        0不选 1乐播镜像 2手机镜像
     * @param isJustShowSetMode 首次显示，只把模式设置上，不改开始按钮文字
     */
    private void onModeSelected(int selectMode, boolean isJustShowSetMode) {
        mSelectMode = selectMode;
        switch (selectMode) {
            case 1:
            case 2:
                // Modes 1 and 2 share this branch and differ only in the icon.
                llUnSelectMode.setVisibility(View.GONE);
                ivSelected.setVisibility(View.VISIBLE);
                ivSelected.setImageResource(selectMode == 1 ? R.drawable.icon_ysjd_mode_select_tv : R.drawable.icon_ysjd_mode_select_phone);
                rlSelectMode.setBackgroundResource(R.drawable.shape_ysjd_mode_selected);
                // At startup the plain start label is kept; a live pick shows the "after select"
                // label.
                tvStart.setText(isJustShowSetMode ? R.string.ysjd_course_detail_start : R.string.ysjd_course_after_select_mode);
                // Marks the picker as used, so initView applies a mode at startup on later visits.
                SPManager.getInstance().putBoolean(BizApplication.getInstance(), "just_dance_new_select_mode_has_show", true);
                break;
            // Any other value, including 0, shows the unselected row and the plain label.
            default:
                llUnSelectMode.setVisibility(View.VISIBLE);
                ivSelected.setVisibility(View.GONE);
                tvStart.setText(R.string.ysjd_course_detail_start);
                break;
        }
    }

    private void showOrHideSelectPage(boolean isStart) {
        // isStart separates the start button, which shows a toast asking for a mode while the
        // picker is open, from the mode row, which closes it.
        if (selectModeView.isShowing()) {
            if (isStart) {
                ToastManager.show(this, "请先选择一种跳舞模式");
            } else {
                selectModeView.hide();
                ivUnSelectUpDown.setImageResource(R.drawable.ysjd_mode_unselect_down);
            }
        } else {
            String courseName = mDanceDetailModel != null && mDanceDetailModel.danceCourse != null ? mDanceDetailModel.danceCourse.courseName : "";
            selectModeView.setScene("舞蹈详情页");
            selectModeView.show(courseName, mDanceMenuName);
            ivUnSelectUpDown.setImageResource(R.drawable.ysjd_mode_unselect_up);
        }
    }

    private void showLoading() {
        // Skips when the dialog is already showing, so repeated fetches do not stack dialogs.
        if (loadingHelper != null && !loadingHelper.isShowing()) {
            loadingHelper.show(getSupportFragmentManager(), true);
        }
    }

    private void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open mode picker and only leaves the page when the picker is
        // closed.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectModeView != null && selectModeView.isShowing()) {
            selectModeView.hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingHelper != null) {
            loadingHelper.dismiss();
            loadingHelper = null;
        }
        EventBusManager.unregister(this);
    }

    /**
     * 购买成功后回到本页时刷新舞蹈状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDPaySuccessEvent paySuccessEvent) {
        // Only sets the flag; onResume performs the reload.
        isPaySuccessRefreshData = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.ExitCourseReportEvent event) {
        // fetchData ignores this event when a detail request is already running.
        fetchData();
    }
}
