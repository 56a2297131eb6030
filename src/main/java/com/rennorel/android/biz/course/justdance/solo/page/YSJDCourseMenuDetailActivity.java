/*
 * Shows one dance menu's detail page. The menu id comes from the launch intent, and fetchData
 * loads the detail model into mDanceMenuDetailModel and mDanceMenuModel. The response then calls
 * showContent, which depends on the views initView has already looked up. showContent builds the
 * intro and comment fragments and the pager tabs once, then refreshes the header, like and collect
 * counters, cover and start bar on every fetch. Most click handlers return early while
 * mDanceMenuModel is still null. The start button finds the first unlocked dance and hands it to
 * the course service along with the chosen display mode. Event bus events trigger a refetch, and a
 * payment success defers its refetch to the next onResume.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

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
import com.rennorel.android.biz.course.justdance.YSJDCommonDialogFragment;
import com.rennorel.android.biz.course.justdance.solo.adapter.YSJDCourseDetailTabLayoutAdapter;
import com.rennorel.android.biz.course.justdance.solo.model.CommentModel;
import com.rennorel.android.biz.course.justdance.solo.view.CommentInputView;
import com.rennorel.android.biz.course.justdance.solo.view.TabIndicatorView;
import com.rennorel.android.biz.course.justdance.solo.view.YSJDSelectModeView;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceMenuDetailModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.me.UserPersonalPageActivity;
import com.rennorel.android.common.BizCache;
import com.rennorel.android.common.BizWebViewActivity;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.common.RobustParser;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.LogHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ScreenUtils;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.core.view.TitleBarView;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Extends BaseActivity, which provides titleBarView, initTitleBar and the getRootLayout, initView,
 * initData and showContent hooks overridden here.
 */
public class YSJDCourseMenuDetailActivity extends BaseActivity {

    private final static String TAG = YSJDCourseMenuDetailActivity.class.getSimpleName();

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_course_list_detail;
    }

    /**
     * Input hints for the comment bar; initView picks one with nextInt(3), so that bound must stay
     * equal to this array's length, and showContent replaces the hint when the menu has no
     * comments yet.
     */
    private final String[] hintTexts = {"说点什么吧，也许有人和你感同身受", "评论一句，也许就热门了呢", "随舞而起，有感而发"};
    private RelativeLayout rlSelectMode;
    private LinearLayout llUnSelectMode;
    private ImageView ivUnSelectUpDown;
    private ImageView ivSelected;
    /**
     * Picker for the dance mode; its callbacks feed onModeSelected and it is shown or hidden
     * through showOrHideSelectPage and the back key.
     */
    private YSJDSelectModeView selectModeView;

    private ImageView ivDanceMenuImage;
    private ImageView ivDanceMenuImageCover;

    private LinearLayout llCourseMenuStartContainer;
    private RelativeLayout rlTabLayout;
    private TabIndicatorView indicatorView;
    private TabLayout tabLayout;
    private InterceptTouchViewPager viewPager;
    private TextView tvUserLikeCount;
    private TextView tvCourseMenuName;

    private TextView tvDanceMenuStart;
    private ImageView ivUserLikeStatus;
    private RoundedImageView rivOwnerAvatar;
    private TextView tvOwnerName;
    private TextView tvMenuComplete;
    private TextView tvUserCollectCount;
    private ImageView ivUserCollectStatus;
    private RelativeLayout rlMenuCover;
    private ImageView ivPrivateMenu;
    private LinearLayout llStartDance;

    /**
     * Created on the first successful fetch and only refreshed with new data on later fetches, so
     * the pager keeps the same instance.
     */
    private YSJDCourseMenuDetailIntroFragment courseMenuDetailIntroFragment;
    private LoadingHelper loadingHelper;
    private CommentInputView vInput;

    /**
     * Kept non-null (empty when the menu has no name) because it is passed to tracking, the mode
     * picker and the dance flow.
     */
    private String mDanceMenuName = "";
    /**
     * 0 means no id was supplied; fetchData then does nothing at all.
     */
    private int mDanceMenuId;
    /**
     * Non-null only when launched from a comment; it makes showContent open the comment page and
     * is handed to the comment fragment.
     */
    private CommentModel mCommentModel;
    private YSJDCommentFragment commentFragment;

    /**
     * Mirrors the server like status; -1 until showUserLike first runs, and like taps are ignored
     * while it is -1.
     */
    private int isUserLike = -1;
    /**
     * Seeded from the detail response and afterwards adjusted by deltas reported by the comment
     * fragment, so it can drift from the server count until the next fetch.
     */
    private int commentCount; //评论总数量
    /**
     * Non-null once the pager adapter is set up; initTabLayout returns immediately after that, so
     * later fetches never rebuild the pages.
     */
    private List<Fragment> fragmentList;
    private boolean canRecordScreen = false;//是否打开录屏显示隐藏
    /**
     * Set by the payment event and consumed in onResume, so the refetch happens when this page is
     * back in front rather than while the payment screen is showing.
     */
    private boolean isPaySuccessRefreshData = false;//支付成功，刷新数据

    //防止重复进入舞蹈流程
    private boolean canStartDanceCourse = true;

    /**
     * Current mode as documented on onModeSelected: 0 none, 1 and 2 the two mirror modes; read by
     * the start button and passed into the dance flow.
     */
    private int mSelectMode = 0;
    /**
     * Comes from remote config; when false the mode row is not made visible here and the start
     * button never asks for a mode.
     */
    private boolean mCanShowSelectPage = true;

    private int isUserCollect = -1;//-1未知  0未收藏 1已收藏
    private boolean isRequestingUserCollect = false; //是否正在更新用户收藏

    private boolean isRequestingDanceMenuDetail = false; //是否正在请求舞单详情


    /**
     * Launches the page for a menu id only; no comment is attached, so the intro page is shown
     * first.
     */
    public static void start(Context context, int danceMenuId) {
        Intent intent = new Intent(context, YSJDCourseMenuDetailActivity.class);
        intent.putExtra("danceMenuId", danceMenuId);
        context.startActivity(intent);
    }

    /**
     * Launches from a comment: the whole CommentModel goes in as a serializable extra, and its
     * danceMenuId is copied out, so a null model throws here.
     */
    public static void start(Context context, CommentModel commentModel) {

        Intent intent = new Intent(context, YSJDCourseMenuDetailActivity.class);
        intent.putExtra("comment", commentModel);
        intent.putExtra("danceMenuId", commentModel.danceMenuId);
        context.startActivity(intent);
    }

    /**
     * Raw detail response and the menu inside it; both stay null until the first usable response,
     * which is what the null checks in the click handlers guard against.
     */
    private DanceMenuDetailModel mDanceMenuDetailModel;
    private DanceMenuModel mDanceMenuModel;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusManager.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // fetchData may skip the request if one is already running, but the flag is cleared
        // regardless, so the refresh is attempted once per payment.
        if (isPaySuccessRefreshData) {
            fetchData();
            isPaySuccessRefreshData = false;
        }
    }

    private AppBarLayout appBarLayout;

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        AliLogManager.loge(TAG, "initView");

        //设置统一的TitleBarView
        initTitleBar();

        /** ================ TitleBarView ================== **/
        appBarLayout = findViewById(R.id.abl_ysjd_course_menu);
        // Starts transparent with a white back button; titleBarHideShow later restyles the bar as
        // the app bar scrolls.
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();
        // Tapping the title bar scrolls back to the top; isFastDoubleClickNew keyed by view id
        // drops rapid repeat taps, the same guard used on every click handler here.
        titleBarView.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId())) {
                return;
            }
            scrollToTop(appBarLayout);
        });

        // ================== 选择模式 ==========================
        mCanShowSelectPage = RobustParser.getInstance().canJustDanceMirrorSelect();
        // Becomes true once the user has picked mode 1 or 2 (onModeSelected writes it), which
        // decides below whether the saved mode is applied or only preselected.
        boolean hasShowSelectMode = SPManager.getInstance().getBoolean(this, "just_dance_new_select_mode_has_show", false);
        int defaultMode = RobustParser.getInstance().getJustDanceDefaultMode();
        // The user's last mode, 0 when never stored; if non-zero it overrides the config default
        // below.
        int userSelectMode = SPManager.getInstance().getInt(this, "just_dance_user_select_mirror_mode", 0);
        rlSelectMode = findViewById(R.id.rl_course_menu_select_mode);
        llUnSelectMode = findViewById(R.id.ll_course_menu_unselect);
        ivUnSelectUpDown = findViewById(R.id.iv_course_menu_unselect_up_down);
        ivSelected = findViewById(R.id.iv_course_menu_selected);

        selectModeView = findViewById(R.id.smv_couse_menu_choose);
        selectModeView.setOnSelectModeClick(new YSJDSelectModeView.OnSelectModeClick() {
            @Override
            public void onExplainClick() {

                // Opens the web page that explains the display modes.
                BizWebViewActivity.start(YSJDCourseMenuDetailActivity.this, "https://h5.example/app/dance/explainProjection");
            }
            @Override
            public void onModeSelect(int selectMode) {
                // A user pick passes false so modes 1 and 2 switch the start label to the
                // after-select text.
                onModeSelected(selectMode, false);
            }
            @Override
            public void onViewShowOrHide(boolean isShow, int mode) {
                if (!isShow) {
                    if (tvDanceMenuStart != null) {
                        tvDanceMenuStart.setText(R.string.ysjd_course_menu_start);
                    }
                }
                if (isShow) {
                    onModeSelected(mode, false);
                }
                if (llCourseMenuStartContainer != null) {
                    llCourseMenuStartContainer.setBackground(getResources().getDrawable(isShow ? R.drawable.shape_no_corner_white : R.drawable.shape_course_motion_list));
                }
            }
        });

        vInput = findViewById(R.id.v_menu_comment_reply);
        vInput.setInputHint(hintTexts[new Random().nextInt(3)]);

        // Opens the comment input through the comment fragment; it does nothing until the first
        // successful fetch has created that fragment.
        vInput.setInputClickListener(() -> {
            if (DisplayUtils.isFastDoubleClickNew(vInput.getId())) {
                return;
            }
            LogHelper.i(TAG, "tvInput.setOnClick");
            if (commentFragment != null) {
                commentFragment.showInputMsgDialog(-1, -1, null, false);
            }
        });

        vInput.setAvatar(LoginController.getAvatar());

        ivDanceMenuImage = findViewById(R.id.iv_dance_menu_image);
        ivDanceMenuImageCover = findViewById(R.id.iv_course_detail_cover);
        tvMenuComplete = findViewById(R.id.tv_course_complete_num);
        ivPrivateMenu = findViewById(R.id.iv_private_menu);

        llCourseMenuStartContainer = findViewById(R.id.rl_course_menu_start);
        // With false, a tap toggles the picker: it hides it when open and shows it when closed.
        rlSelectMode.setOnClickListener(v -> {
            if (DisplayUtils.isFastDoubleClickNew(rlSelectMode.getId())) {
                return;
            }
            showOrHideSelectPage(false);
        });

        llStartDance = findViewById(R.id.ll_course_menu_start);
        // Start button: runs the whole continuous-dance entry, from mode check to unlock check to
        // the confirmation dialog.
        llStartDance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(llStartDance.getId())) {
                    return;
                }
                // With no menu or no dances there is nothing to play, so the tap is ignored.
                if (mDanceMenuModel == null || mDanceMenuModel.danceList == null || mDanceMenuModel.danceList.size() == 0) {
                    return;
                }

                //未选择模式时先弹出模式选择
                if (mCanShowSelectPage && mSelectMode == 0) {
                    showOrHideSelectPage(true);
                    return;
                }

                //不是乐播镜像时关闭乐播镜像
                if (mSelectMode != 1) {
                    // Any mode other than 1 clears the cached setLeboMirror flag so a previous
                    // session's mode 1 does not carry over.
                    BizCache.getInstance().setLeboMirror(false);
                }

                //找到第一个已解锁的舞蹈，都未解锁时提示去解锁
                boolean isUnlock = false;
                CourseModel model = null;
                // Takes the first dance in list order with danceStatus 1 and skips null entries;
                // for statuses [0, 1, 1] the second dance is chosen.
                for (CourseModel danceModel : mDanceMenuModel.danceList) {
                    if (danceModel != null && danceModel.danceStatus == 1) {
                        isUnlock = true;
                        model = danceModel;
                        break;
                    }
                }
                if (isUnlock && model != null) {
                    showDialogOrEntranceDanceCourse(model);
                } else {
                    // No dance has status 1, so the alert offers the pay page, opened with
                    // entrance 2.
                    AlertManager.show(getSupportFragmentManager(), "",  "舞蹈均未解锁，暂时无法使用一键连跳功能", "取消", "去解锁", true, new AlertManager.AlertListener() {
                        @Override
                        public void onPositive() {
                            YSJDPayActivity.start(YSJDCourseMenuDetailActivity.this, 2);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                }
            }
        });

        // Must run before the header is laid out; it forces the headline block to the full screen
        // width.
        resizeRlCourseInfo();

        tvCourseMenuName = findViewById(R.id.tv_dance_menu_name);
        tvDanceMenuStart = findViewById(R.id.tv_course_menu_start);
        tvUserLikeCount = findViewById(R.id.tv_user_like_count);
        ivUserLikeStatus = findViewById(R.id.iv_user_like_status);
        // Likes toggle through updateUserLike, which disables this icon while its request is in
        // flight.
        ivUserLikeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(ivUserLikeStatus.getId())) {
                    return;
                }
                if (mDanceMenuModel == null) {
                    return;
                }
                //-1表示点赞状态未知
                if (isUserLike != -1) {
                    updateUserLike();
                }
            }
        });

        rivOwnerAvatar = findViewById(R.id.riv_dance_menu_owner_avatar);
        tvOwnerName = findViewById(R.id.tv_dance_menu_owner_name);
        tvUserCollectCount = findViewById(R.id.tv_user_collect_count);
        ivUserCollectStatus = findViewById(R.id.iv_user_collect_status);
        // Collect toggle; own menus return early, matching the dimmed icon set in
        // showUserCreateMenu, and updateUserCollect guards against overlapping requests.
        ivUserCollectStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(ivUserCollectStatus.getId())) {
                    return;
                }
                if (mDanceMenuModel == null) {
                    return;
                }
                if (mDanceMenuModel.mySelfBuilt) {
                    return;
                }
                //0未收藏  1收藏
                if (isUserCollect != -1) {
                    updateUserCollect();
                }
            }
        });

        canRecordScreen = RobustParser.getInstance().getJustDanceCanRecordScreen();

        // Example: config default 2, saved mode 1; if a mode was shown before, mode 1 is applied
        // with the plain start label, otherwise the picker only preselects 1 while mSelectMode
        // stays 0, so the first start tap still opens the picker.
        if (mCanShowSelectPage) {
            rlSelectMode.setVisibility(View.VISIBLE);
            if (userSelectMode != 0) {
                //用户用过，以用户用过的为准
                defaultMode = userSelectMode;
            }
            if (hasShowSelectMode) {
                //获取下次跳的模式
                selectModeView.setSelectMode(defaultMode, false);
                onModeSelected(defaultMode, true);
            } else {
                //用户没用过
                selectModeView.setSelectMode(defaultMode, false);
            }
        }

        rlMenuCover = findViewById(R.id.rl_image);
        // Tapping the cover opens the editor, which editDanceMenu allows only for the user's own
        // menu.
        rlMenuCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DisplayUtils.isFastDoubleClickNew(rlMenuCover.getId())) {
                    return;
                }
                editDanceMenu();
            }
        });

        viewPager = findViewById(R.id.vp_course_menu_detail);
        tabLayout = findViewById(R.id.tl_course_menu_detail);
        // Two placeholder tabs exist until setupWithViewPager replaces them with one tab per
        // adapter page.
        TabLayout.Tab tab = tabLayout.newTab();
        tabLayout.addTab(tab);
        TabLayout.Tab tab2 = tabLayout.newTab();
        tabLayout.addTab(tab2);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    if (mDanceMenuModel == null || mDanceMenuModel.danceList == null || mDanceMenuModel.danceList.isEmpty()) {
                        llCourseMenuStartContainer.setVisibility(View.GONE);
                    } else {
                        llCourseMenuStartContainer.setVisibility(View.VISIBLE);
                    }
                    vInput.setVisibility(View.GONE);
                } else {
                    llCourseMenuStartContainer.setVisibility(View.GONE);
                    vInput.setVisibility(View.VISIBLE);
                }
                indicatorView.smoothSlideTo(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        rlTabLayout = findViewById(R.id.rl_tablayout);
        indicatorView = findViewById(R.id.v_course_menu_detail_indicator);
        // Indicator is set up for two positions, matching the intro and comment pages.
        indicatorView.init(2);

        // showLoading and hideLoading do nothing while this is null, and onDestroy nulls it again.
        loadingHelper = new LoadingHelper();


    }

    @Override
    public void initData() {
        if (getIntent() != null) {
            // Missing extras leave the id at 0, which makes fetchData a no-op.
            mDanceMenuId = getIntent().getIntExtra("danceMenuId", 0);
            mCommentModel = (CommentModel) getIntent().getSerializableExtra("comment");
        }
        AliLogManager.loge(TAG, "mDanceMenuId == " + mDanceMenuId);

        fetchData();
    }

    /**
     * Public so the intro fragment listener and event handlers can reload; the requesting flag
     * drops overlapping calls and is reset in both callbacks.
     */
    public void fetchData() {
        if (mDanceMenuId == 0) {
            return;
        }
        if (isRequestingDanceMenuDetail) {
            return;
        }
        isRequestingDanceMenuDetail = true;
        AliLogManager.loge(TAG, "fetchData()");

        showLoading();

        Map<String, String> postParams = BizCommonFieldMap.buildCommonFieldMap();
        // The common field map plus the menu id forms the whole request body.
        postParams.put("danceMenuId", String.valueOf(mDanceMenuId));

        BizRequest.getInstance().fetchDanceMenu(postParams, new RequestListener<BaseModel<DanceMenuDetailModel>>() {
            @Override
            public void onResponse(BaseModel<DanceMenuDetailModel> response) {
                isRequestingDanceMenuDetail = false;
                hideLoading();
                mDanceMenuDetailModel = response.data;
                // When ObjectHelper.isIllegal rejects the detail, showContent is skipped and the
                // screen keeps whatever it showed before.
                if (ObjectHelper.isIllegal(mDanceMenuDetailModel)) {
                    return;
                }
                mDanceMenuModel = mDanceMenuDetailModel.danceMenu;

                showContent();
            }

            @Override
            public void onFailure(Throwable t) {
                isRequestingDanceMenuDetail = false;
                hideLoading();
            }
        });
    }


    @Override
    public void showContent() {

        AliLogManager.loge(TAG, "showContent()");

        if (ObjectHelper.isIllegal(mDanceMenuModel)) {
            return;
        }

        if (!TextUtils.isEmpty(mDanceMenuModel.danceMenuName)) {
            mDanceMenuName = mDanceMenuModel.danceMenuName;
        } else {
            mDanceMenuName = "";
        }

        // Must be set before initTabLayout, because the comment tab title is built from this
        // count.
        commentCount = mDanceMenuDetailModel.commentCount;
        // initFragment must precede initTabLayout since the fragment list holds the fragments
        // created there.
        initFragment();
        initTabLayout();


        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("courseName", "");
            jsonObject.put("danceMenu", mDanceMenuName);
            // Page-view tracking event; a JSON failure is only logged so it can't stop the rest of
            // showContent.
            GIOManager.track("client_dancemenupage_sw", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gradient parameters carrying the menu name as title; titleBarHideShow uses them to
        // restyle the bar on scroll.
        TitleBarView.GradientBuilder gradientBuilder = new TitleBarView.GradientBuilder(YSJDCourseMenuDetailActivity.this, null, titleBarView);
        TitleBarView.GradientParams gradientParams = gradientBuilder.setTitleText(mDanceMenuModel.danceMenuName).create();
        if (appBarLayout != null) {
            titleBarHideShow(appBarLayout, gradientParams);
        }

        if (mCommentModel != null) {
            // A launch from a comment jumps straight to the comment page.
            viewPager.setCurrentItem(1);
        }


        if (commentCount == 0) {
            // Overrides the random hint when the menu has no comments yet.
            vInput.setInputHint("发表评论，抢沙发喽");
        }

        tvCourseMenuName.setText(mDanceMenuModel.danceMenuName);

        // Type 2 is treated as a user-built menu; every other type uses the normal layout.
        if (mDanceMenuModel.danceMenuType == 2) {
            showUserCreateMenu(mDanceMenuModel);
        } else {
            showNormalMenu(mDanceMenuModel);
        }

        showUserLike(mDanceMenuModel.userLikeStatus, mDanceMenuModel.likeCount);
        showUserCollect(mDanceMenuModel.userCollectStatus, mDanceMenuModel.collectCount);
        showDanceMenuImage(mDanceMenuModel);
    }

    /**
     * Callbacks from the intro fragment: reload, show or hide the start bar, and go to add dances.
     */
    private final YSJDCourseMenuDetailIntroFragment.OnDataChangeListener mListener = new YSJDCourseMenuDetailIntroFragment.OnDataChangeListener() {
        @Override
        public void onFetchData() {
            fetchData();
        }

        @Override
        public void onStartHide() {
            llCourseMenuStartContainer.setVisibility(View.GONE);
        }

        @Override
        public void onStartShow() {
            llCourseMenuStartContainer.setVisibility(View.VISIBLE);
        }
        @Override
        public void onAddDance() {
            toAddDance();
        }
    };

    /**
     * The intro fragment is created once and refreshed afterwards; the comment fragment is created
     * only on the first call with the menu id and launch comment, so its owner flag is never
     * updated later.
     */
    private void initFragment() {
        if (courseMenuDetailIntroFragment == null) {
            courseMenuDetailIntroFragment = YSJDCourseMenuDetailIntroFragment.newInstance();
            courseMenuDetailIntroFragment.setDataChangeListener(mListener);
            courseMenuDetailIntroFragment.setData(mDanceMenuModel);
        } else {
            courseMenuDetailIntroFragment.refreshData(mDanceMenuModel);
        }
        if (commentFragment != null) {
            return;
        }
        commentFragment = YSJDCommentFragment.newInstance(2, mDanceMenuId, mCommentModel);
        if (mDanceMenuModel != null) {
            commentFragment.setIsDanceMenuOwner(mDanceMenuModel.mySelfBuilt);
        }
        commentFragment.setCommentFragmentListener(new YSJDCommentFragment.CommentFragmentListener() {

            // Applies a delta to the shared count; with 5 comments, deleting 1 shows "评论 4", and a
            // count of 0 or less falls back to the bare label.
            @Override
            public void onCommentChange(boolean isDelete, int number) {
                //更新评论个数
                if (tabLayout != null) {
                    TabLayout.Tab tab = tabLayout.getTabAt(1);
                    if (tab != null) {
                        // This local variable shadows the tabLayout field and holds the tab's
                        // custom view.
                        LinearLayout tabLayout = (LinearLayout) tab.getCustomView();
                        if (tabLayout != null) {
                            TextView tabTitle = tabLayout.findViewById(R.id.tv_course_tab);
                            if (tabTitle != null) {
                                if (isDelete) {
                                    commentCount = commentCount - number;
                                } else {
                                    commentCount = commentCount + number;
                                }
                                if (commentCount > 0) {
                                    tabTitle.setText(String.format(Locale.getDefault(), "评论 %d", commentCount));
                                } else {
                                    tabTitle.setText("评论");
                                }
                            }
                        }
                    }
                }
            }
        });

    }


    /**
     * Runs only once; remote config decides whether the comment page exists, and only then does a
     * second tab and the indicator appear.
     */
    private void initTabLayout() {

        if (fragmentList != null) {
            return;
        }
        if (!RobustParser.getInstance().getDanceCommentIsOpen()) {
            // With one page the whole tab row is hidden.
            fragmentList = Arrays.asList(courseMenuDetailIntroFragment);
        } else {
            fragmentList = Arrays.asList(courseMenuDetailIntroFragment, commentFragment);
        }

        YSJDCourseDetailTabLayoutAdapter courseDetailTabLayoutAdapter = new YSJDCourseDetailTabLayoutAdapter(getSupportFragmentManager());
        courseDetailTabLayoutAdapter.setFragmentList(fragmentList);
        viewPager.setAdapter(courseDetailTabLayoutAdapter);

        tabLayout.setupWithViewPager(viewPager);
        // Custom views are set after setupWithViewPager because that call recreates the tabs.
        tabLayout.getTabAt(0).setCustomView(getTabView("简介"));

        if (fragmentList.size() == 2) {
            if (commentCount > 0) {
                tabLayout.getTabAt(1).setCustomView(getTabView("评论 " + commentCount));
            } else {
                tabLayout.getTabAt(1).setCustomView(getTabView("评论 "));
            }
            indicatorView.setVisibility(View.VISIBLE);
            rlTabLayout.setVisibility(View.VISIBLE);

        } else {
            rlTabLayout.setVisibility(View.GONE);
        }
    }


    /**
     * 显示用户自建的舞单
     */
    private void showUserCreateMenu(DanceMenuModel danceMenuModel) {

        // An empty avatar URL lets ImageManager fall back to the placeholder; a missing user shows
        // the cancelled-account text, while an empty user name leaves the old name text in place.
        String avatar = "";
        if (danceMenuModel.user != null) {
            avatar = danceMenuModel.user.avatarUrl;
            if (!TextUtils.isEmpty(danceMenuModel.user.userName)) {
                tvOwnerName.setText(danceMenuModel.user.userName);
            }
        } else {
            tvOwnerName.setText("用户已注销");
        }

        ImageManager.loadPlaceHolder(this, avatar, rivOwnerAvatar, R.drawable.default_avater_male);

        // Only the owner gets the edit action in the title bar, and the collect controls are
        // dimmed to 0.4 because own menus can't be collected.
        if (mDanceMenuModel.mySelfBuilt) {
            titleBarView.setRightText("编辑");
            titleBarView.setRightTextColor("#ffffff");
            titleBarView.setRightTextSize(14);

            titleBarView.setOnRightClickListener(v -> {
                if (DisplayUtils.isFastDoubleClickNew(titleBarView.getId())) {
                    return;
                }
                editDanceMenu();
            });

            tvUserCollectCount.setAlpha(0.4f);
            ivUserCollectStatus.setAlpha(0.4f);
        }

        //hidden 0为私密舞单，1为公开舞单
        if (danceMenuModel.hidden == 0) {
            tvMenuComplete.setVisibility(View.GONE);
            ivPrivateMenu.setVisibility(View.VISIBLE);
        } else if (danceMenuModel.hidden == 1) {
            tvMenuComplete.setVisibility(View.VISIBLE);
            // danceCount is cast to int before being shortened by getConvertTenThousandNumber.
            tvMenuComplete.setText(CommonFactory.getConvertTenThousandNumber((int) danceMenuModel.danceCount) + getResources().getString(R.string.ysjd_dance_complete_num));


            ivPrivateMenu.setVisibility(View.GONE);
        }

        //简介页签选中时才展示开始按钮
        if (danceMenuModel.danceList != null && danceMenuModel.danceList.size() != 0) {
            if (tabLayout != null && tabLayout.getTabAt(0).isSelected()) {
                llCourseMenuStartContainer.setVisibility(View.VISIBLE);
            }
            tvDanceMenuStart.setText(R.string.ysjd_course_menu_start);
        } else {
            llCourseMenuStartContainer.setVisibility(View.GONE);
        }
    };

    /**
     * 正常的舞单
     * @param danceMenuModel
     */
    private void showNormalMenu(DanceMenuModel danceMenuModel) {

        // Same owner handling as user menus, except a missing user shows a string resource instead
        // of the cancelled-account text.
        String avatar = "";
        if (danceMenuModel.user != null) {
            avatar = danceMenuModel.user.avatarUrl;
            if (!TextUtils.isEmpty(danceMenuModel.user.userName)) {
                tvOwnerName.setText(danceMenuModel.user.userName);
            }
        } else {
            tvOwnerName.setText(R.string.ysjd_dance_menu_owner_name);
        }

        ImageManager.loadPlaceHolder(this, avatar, rivOwnerAvatar, R.drawable.default_avater_male);

        // The start bar needs both the intro tab selected and a non-empty dance list; the
        // completion count is always shown and the private icon hidden.
        if (tabLayout != null && tabLayout.getTabAt(0).isSelected() && danceMenuModel.danceList != null && !danceMenuModel.danceList.isEmpty()) {
            llCourseMenuStartContainer.setVisibility(View.VISIBLE);
        } else {
            llCourseMenuStartContainer.setVisibility(View.GONE);
        }
        tvMenuComplete.setVisibility(View.VISIBLE);
        tvMenuComplete.setText(CommonFactory.getConvertTenThousandNumber((int) danceMenuModel.danceCount) + getResources().getString(R.string.ysjd_dance_complete_num));


        ivPrivateMenu.setVisibility(View.GONE);
        tvDanceMenuStart.setText(R.string.ysjd_course_menu_start);
    }


    /**
     * Not called from within this class; takes the tapped view for the double-click guard and
     * opens the owner's profile only for type 2 menus with a positive userId.
     */
    public void onDanceMenuOwnerClick(View view) {
        if (DisplayUtils.isFastDoubleClickNew(view.getId())) {
            return;
        }
        if (mDanceMenuModel == null) {
            return;
        }
        if (mDanceMenuModel.danceMenuType == 2) {
            if (mDanceMenuModel.user != null && mDanceMenuModel.user.userId > 0) {
                UserPersonalPageActivity.start(YSJDCourseMenuDetailActivity.this, mDanceMenuModel.user.userId);
            } else {
                ToastManager.show(YSJDCourseMenuDetailActivity.this, "用户已注销");
            }
        }


    }

    /**
     * Only the owner may edit; notSaveSort is called on the intro fragment before the editor
     * opens.
     */
    private void editDanceMenu() {
        if (mDanceMenuModel != null && mDanceMenuModel.mySelfBuilt) {
            if (courseMenuDetailIntroFragment != null) {
                courseMenuDetailIntroFragment.notSaveSort();
            }
            YSJDEditMenuActivity.start(this, mDanceMenuModel);
        }
    }

    /**
     * 跳转到舞蹈
     */
    private void toAddDance() {
        //选择我的舞蹈
        EventBusManager.post(new EventBusEvents.YSJDMenuAddDance());
        // The add-dance event is posted before the main screen opens, and this page finishes so
        // the user does not return to it.
        MainActivity.start(this, MainActivity.class);
        finish();
    }

    /**
     * 展示用户是否点赞
     *
     * @param userLikeStatus 0未点赞  1已点赞
     * @param likeCount
     */
    private void showUserLike(int userLikeStatus, int likeCount) {
        // Any status other than 1 shows the unliked icon, but the raw value is kept, so -1 would
        // still block taps.
        isUserLike = userLikeStatus;
        if (isUserLike == 1) {
            ivUserLikeStatus.setImageResource(R.drawable.dance_menu_like_status_click);
        } else {
            ivUserLikeStatus.setImageResource(R.drawable.dance_menu_like_status_unclick);
        }
        tvUserLikeCount.setText(String.valueOf(likeCount));
    }

    /**
     * 展示用户是否收藏
     *
     * @param userCollectStatus 0未收藏  1收藏
     * @param collectCount
     */
    private void showUserCollect(int userCollectStatus, int collectCount) {
        // Same pattern as showUserLike: status other than 1 shows the unselected icon, and the raw
        // value is what the click handler checks.
        isUserCollect = userCollectStatus;
        if (isUserCollect == 1) {
            ivUserCollectStatus.setImageResource(R.drawable.icon_course_detail_collect_selected);
        } else {
            ivUserCollectStatus.setImageResource(R.drawable.icon_dance_menu_collect_unselected);
        }
        tvUserCollectCount.setText(String.valueOf(collectCount));
    }

    /**
     * 显示舞单封面
     *
     * @param danceMenuModel
     */
    private void showDanceMenuImage(DanceMenuModel danceMenuModel) {
        // A missing image or empty URL passes "" so both the cover and the blurred background show
        // the empty-cover drawable.
        String image = "";
        if (danceMenuModel.danceMenuImage != null && !TextUtils.isEmpty(danceMenuModel.danceMenuImage.url)) {
            image = danceMenuModel.danceMenuImage.url;
        }
        ImageManager.loadPlaceHolder(this, image, ivDanceMenuImage, R.drawable.ysjd_empty_menu_cover);
        ImageManager.loadBlur(this, image, ivDanceMenuImageCover, R.drawable.ysjd_empty_menu_cover);
    }


    /**
     * 点赞或取消点赞
     */
    private void updateUserLike() {
        // Disabling the icon, not a flag, blocks repeat taps; it is re-enabled in both callbacks.
        ivUserLikeStatus.setClickable(false);
        Map<String, String> postParams = BizCommonFieldMap.buildCommonFieldMap();
        postParams.put("danceMenuId", String.valueOf(mDanceMenuId));
        // The request asks for the opposite of the current status, so 0 sends 1 and anything else
        // sends 0.
        if (isUserLike == 0) {
            //未点赞
            postParams.put("userLikeStatus", "1");
        } else {
            postParams.put("userLikeStatus", "0");
        }

        BizRequest.getInstance().updateUserDanceMenuLike(postParams, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> response) {
                ivUserLikeStatus.setClickable(true);
                if (mDanceMenuModel == null) {
                    return;
                }
                // The response body is not read; local state simply flips, so status 0 with 12
                // likes becomes 1 with 13.
                if (isUserLike == 1) {
                    isUserLike = 0;
                    mDanceMenuModel.likeCount--;
                } else {
                    isUserLike = 1;
                    mDanceMenuModel.likeCount++;
                }

                showUserLike(isUserLike, mDanceMenuModel.likeCount);
            }

            @Override
            public void onFailure(Throwable t) {
                ivUserLikeStatus.setClickable(true);
            }
        });
    }

    private void updateUserCollect() {
        // The flag drops taps while a collect request is in flight and is cleared in both
        // callbacks; a failure leaves the displayed state unchanged.
        if (isRequestingUserCollect) {
            return;
        }
        isRequestingUserCollect = true;
        Map<String, String> postParams = BizCommonFieldMap.buildCommonFieldMap();
        postParams.put("danceMenuId", String.valueOf(mDanceMenuId));
        if (isUserCollect == 0) {
            //未收藏
            postParams.put("userCollectStatus", "1");
        } else {
            postParams.put("userCollectStatus", "0");
        }

        BizRequest.getInstance().updateUserDanceMenuCollect(postParams, new RequestListener<BaseModel<String>>() {
            @Override
            public void onResponse(BaseModel<String> response) {
                isRequestingUserCollect = false;
                if (mDanceMenuModel == null) {
                    return;
                }
                String text = "";
                // Flips locally and toasts; status 1 with 8 collects becomes 0 with 7 and shows
                // the cancelled text.
                if (isUserCollect == 1) {
                    isUserCollect = 0;
                    text = "已取消收藏";
                    mDanceMenuModel.collectCount--;
                } else {
                    isUserCollect = 1;
                    text = "已收藏舞单";
                    mDanceMenuModel.collectCount++;
                }

                ToastManager.show(YSJDCourseMenuDetailActivity.this, text);
                showUserCollect(isUserCollect, mDanceMenuModel.collectCount);
            }

            @Override
            public void onFailure(Throwable t) {
                isRequestingUserCollect = false;
            }
        });
    }

    /**
     * 展示提示对话框 如果已经展示过，直接进入舞蹈流程
     *
     * @param danceModel
     */
    private void showDialogOrEntranceDanceCourse(CourseModel danceModel) {
        // Blocks a second entry until onStop resets the flag, so a quick double start can't open
        // the dance flow twice.
        if (!canStartDanceCourse) return;

        //是否需要展示提示对话框
        boolean hasUnDialog = SPManager.getInstance().getBoolean(this, "just_dance_menu_continuous_dance_show_dialog", true);
        if (hasUnDialog) {
            //第一次使用
            YSJDCommonDialogFragment dialogFragment = new YSJDCommonDialogFragment();
            dialogFragment.setContent(getResources().getString(R.string.ysjd_course_menu_continuous_dance_dialog_content_without_countdown));
            dialogFragment.setTitle(getResources().getString(R.string.ysjd_course_menu_continuous_dance_dialog_title));
            dialogFragment.setConfirmListener(new YSJDCommonDialogFragment.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Entry steps in order: block re-entry, mark the flow as started from a menu,
                    // mark it continuous, then start with the menu id, mode and name.
                    canStartDanceCourse = false;
                    YSBSCourseService.getInstance().setJDCourseProcessStartByDanceMenu(true);
                    trackJustDanceBegin();
                    YSBSCourseService.getInstance().startJustDanceWithModel(YSJDCourseMenuDetailActivity.this, danceModel, mDanceMenuId, 1, mSelectMode, mDanceMenuName);
                    SPManager.getInstance().putBoolean(YSJDCourseMenuDetailActivity.this, "just_dance_menu_continuous_dance_show_dialog", false);
                }
            });
            dialogFragment.show(getSupportFragmentManager(), YSJDCommonDialogFragment.class.getSimpleName());
        } else {
            //已展示过，直接进入舞蹈流程
            canStartDanceCourse = false;
            YSBSCourseService.getInstance().setJDCourseProcessStartByDanceMenu(true);
            trackJustDanceBegin();
            YSBSCourseService.getInstance().startJustDanceWithModel(YSJDCourseMenuDetailActivity.this, danceModel, mDanceMenuId, 1, mSelectMode, mDanceMenuName);
        }
    }

    /**
     * Only marks the flow as continuous in the course service; both entry paths call it before
     * starting.
     */
    private void trackJustDanceBegin() {
        //是否连跳
        YSBSCourseService.getInstance().setJustDanceIsContinuous(true);//这里默认就是连跳
    }


    /**
     * 修改选择模式
     *
     * @param selectMode        0不选 1乐播镜像 2手机镜像
     * @param isJustShowSetMode 首次显示，只需把选择模式设置一下，不需要去用户交互，是否需要处理点击
     */
    private void onModeSelected(int selectMode, boolean isJustShowSetMode) {
        // Stored even for values outside 0 to 2, which then change no views.
        mSelectMode = selectMode;


        switch (selectMode) {
            case 0:
                //不选
                llUnSelectMode.setVisibility(View.VISIBLE);
                ivSelected.setVisibility(View.GONE);
                tvDanceMenuStart.setText(R.string.ysjd_course_menu_start);

                break;
            case 1:
                //乐播镜像
                llUnSelectMode.setVisibility(View.GONE);
                ivSelected.setVisibility(View.VISIBLE);
                ivSelected.setImageResource(R.drawable.icon_ysjd_mode_select_tv);
                // Modes 1 and 2 set the selected background; mode 0 does not reset it, so a
                // previous selected background can remain.
                rlSelectMode.setBackgroundResource(R.drawable.shape_ysjd_mode_selected);
                // With the just-show flag the label stays plain; a real pick shows the
                // after-select text.
                tvDanceMenuStart.setText(isJustShowSetMode ? R.string.ysjd_course_menu_start : R.string.ysjd_course_after_select_mode);
                // Written through the application context; this is the flag initView reads to
                // decide whether to apply the saved mode.
                SPManager.getInstance().putBoolean(BizApplication.getInstance(), "just_dance_new_select_mode_has_show", true);


                break;
            case 2:
                //手机镜像
                llUnSelectMode.setVisibility(View.GONE);
                ivSelected.setVisibility(View.VISIBLE);
                ivSelected.setImageResource(R.drawable.icon_ysjd_mode_select_phone);
                rlSelectMode.setBackgroundResource(R.drawable.shape_ysjd_mode_selected);
                tvDanceMenuStart.setText(isJustShowSetMode ? R.string.ysjd_course_menu_start : R.string.ysjd_course_after_select_mode);
                SPManager.getInstance().putBoolean(BizApplication.getInstance(), "just_dance_new_select_mode_has_show", true);

                break;
        }

    }

    /**
     * startClick 点击立即开始时触发
     *
     * @param isStart
     */
    private void showOrHideSelectPage(boolean isStart) {
        // Start taps while the picker is open only toast and ask for a mode; row taps close it.
        // When closed, both open it with the current menu name.
        if (selectModeView.isShowing()) {
            if (isStart) {
                ToastManager.show(this, "请先选择一种跳舞模式");
            } else {
                selectModeView.hide();
                ivUnSelectUpDown.setImageResource(R.drawable.ysjd_mode_unselect_down);
            }
        } else {
            selectModeView.setScene("舞单详情页");
            selectModeView.show("", mDanceMenuName);
            ivUnSelectUpDown.setImageResource(R.drawable.ysjd_mode_unselect_up);

        }
    }

    private View getTabView(String tabText) {

        // Inflated without a parent; the tab supplies its own layout params.
        View mTabView = LayoutInflater.from(this).inflate(R.layout.item_course_detail_tab, null);
        TextView tabTitle = mTabView.findViewById(R.id.tv_course_tab);
        tabTitle.setText(tabText);

        return mTabView;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-arms the start button once the page leaves the foreground, for example after the
        // dance flow has opened.
        canStartDanceCourse = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any loader still showing and nulls it so late fetch callbacks can't show it
        // again.
        if (loadingHelper != null) {
            loadingHelper.dismiss();
            loadingHelper = null;
        }
        EventBusManager.unregister(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open mode picker first and consumes the key; otherwise normal back
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && selectModeView != null && selectModeView.isShowing()) {
            selectModeView.hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 支付成功
     *
     * @param paySuccessEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.YSJDPaySuccessEvent paySuccessEvent) {
        // Only sets the flag; the refetch waits for onResume.
        isPaySuccessRefreshData = true;

        // For entrance 2 a dialog is shown with no title, content or listener set here.
        if (paySuccessEvent.entrance == 2) {
            YSJDCommonDialogFragment dialogFragment = new YSJDCommonDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), YSJDCommonDialogFragment.class.getSimpleName());
        }
    }


    private RelativeLayout rlMenuHeadline;

    private void resizeRlCourseInfo() {
        rlMenuHeadline = findViewById(R.id.rl_dance_menu_headline);
        if (rlMenuHeadline != null) {
            int width = ScreenUtils.getScreenWidth(this);
            // Replaces the headline's params entirely: full screen width, content height and
            // centred in parent; this assumes a RelativeLayout parent and drops any rules from the
            // layout file.
            RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            rlMenuHeadline.setLayoutParams(params);
        }
    }


    /**
     * Last app bar offset; the offset is 0 when fully expanded and grows more negative while
     * collapsing, so a smaller value means further collapsed.
     */
    private int oldScrollY = 0;

    /**
     * Adds an offset listener that fades the title bar in while collapsing and back out while
     * expanding; it adds a new listener every time it is called.
     */
    public void titleBarHideShow(AppBarLayout appBar, TitleBarView.GradientParams params) {
        if (params == null || params.titleBarView == null) {
            return;
        }
        if (appBar == null) {
            return;
        }
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int scrollY) {

                // Moving toward collapse: first the share tip is hidden, then styles are chosen by
                // distance; past tvNameMarginTop the bar is fully white with black icons and the
                // title shown.
                if (scrollY < oldScrollY) {
                    if (params.isShowShareTip) {
                        if (params.tvShareTip != null && params.tvShareTip.getVisibility() != View.GONE) {
                            params.tvShareTip.setVisibility(View.GONE);
                        }
                    }
                    //向下
                    if (Math.abs(scrollY) >= params.tvNameMarginTop) {
                        //设置不同参数的titleBarView
                        params.titleBarView.setBackgroundAlpha(1f);
                        params.titleBarView.setBackgroundWhite();
                        params.titleBarView.setLeftButtonBlack();
                        params.titleBarView.setLeftButtonAlpha(1f);
                        params.titleBarView.setCenterText(params.titleText);
                        params.titleBarView.setCenterTextColor(0xff000000);
                        params.titleBarView.setCenterAlpha(1f);
                        if (params.isShowShare) {
                            params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                            params.titleBarView.setRightButtonAlpha(1f);
                        }
                    } else if (Math.abs(scrollY) >= 0 && Math.abs(scrollY) < params.tvNameMarginTop) {
                        if (Math.abs(scrollY) <= params.nameMarginTitle) {
                            // Up to nameMarginTitle the bar and icons fade in linearly; with
                            // nameMarginTitle 100 and offset -40 the alpha is 0.4.
                            float alpha = Math.abs(scrollY) / (float) params.nameMarginTitle;
                            params.titleBarView.setBackgroundAlpha(alpha);
                            params.titleBarView.setLeftButtonBlack();
                            params.titleBarView.setLeftButtonAlpha(alpha);
                            params.titleBarView.setCenterText(params.isShowName ? params.titleText : "");
                            params.titleBarView.setCenterTextColor(0xff000000);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                                params.titleBarView.setRightButtonAlpha(alpha);
                            }
                        } else if (Math.abs(scrollY) >= params.nameMarginTitle + params.titleHeight / 2f) {
                            params.titleBarView.setBackgroundAlpha(1f);
                            // Beyond nameMarginTitle plus half the title height, the title fades
                            // in over another half height; with margin 100 and height 80, distance
                            // 150 gives (150-140)/40 = 0.25.
                            float alpha = (Math.abs(scrollY) - params.nameMarginTitle - params.titleHeight / 2f) / (params.titleHeight / 2f);
                            params.titleBarView.setLeftButtonBlack();
                            params.titleBarView.setCenterText(params.titleText);
                            params.titleBarView.setCenterAlpha(params.isShowName ? 1f : alpha);
                            params.titleBarView.setCenterTextColor(0xff000000);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                            }
                        } else if (Math.abs(scrollY) == 0) {
                            params.titleBarView.setBackgroundAlpha(1f);
                            params.titleBarView.setTransparent();
                            params.titleBarView.setLeftButtonWhite();
                            params.titleBarView.setLeftButtonAlpha(1f);
                            params.titleBarView.setCenterText(params.isShowName ? params.titleText : "");
                            params.titleBarView.setCenterTextColor(0xff000000);
                            params.titleBarView.setCenterAlpha(1f);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable.icon_share_logo);
                                params.titleBarView.setRightButtonAlpha(1f);
                            }
                        }
                        // After any of the inner cases the background is forced white.
                        params.titleBarView.setBackgroundWhite();
                    }
                } else if (scrollY > oldScrollY) {
                    //向上 有渐变
                    if (Math.abs(scrollY) > 0 && Math.abs(scrollY) <= params.tvNameMarginTop) {
                        if (Math.abs(scrollY) >= params.nameMarginTitle && Math.abs(scrollY) <= params.nameMarginTitle + params.titleHeight / 2f) {
                            // Title alpha over the half-height band; with margin 100 and height
                            // 80, distance 130 gives 1 - (140-130)/40 = 0.75.
                            float alpha = 1 - (params.nameMarginTitle + params.titleHeight / 2f - Math.abs(scrollY)) / (params.titleHeight / 2f);
                            params.titleBarView.setLeftButtonBlack();
                            params.titleBarView.setBackgroundAlpha(1f);
                            params.titleBarView.setBackgroundWhite();
                            params.titleBarView.setCenterText(params.titleText);
                            params.titleBarView.setCenterAlpha(params.isShowName ? 1f : alpha);
                            params.titleBarView.setCenterTextColor(0xff000000);
                            if (params.isShowShare) {
                                params.titleBarView.setRightImage(R.drawable.icon_share_logo_black);
                            }
                        } else if (Math.abs(scrollY) < params.nameMarginTitle) {
                            float alpha = Math.abs(scrollY) / (float) params.nameMarginTitle;
                            params.titleBarView.setBackgroundAlpha(alpha);
                            params.titleBarView.setLeftButtonAlpha(alpha);
                            if (params.isShowShare) {
                                params.titleBarView.setRightButtonAlpha(alpha);
                            }
                        }
                    } else if (Math.abs(scrollY) == 0) {
                        params.titleBarView.setBackgroundAlpha(1f);
                        params.titleBarView.setTransparent();
                        params.titleBarView.setLeftButtonWhite();
                        params.titleBarView.setLeftButtonAlpha(1f);
                        params.titleBarView.setCenterText(params.isShowName ? params.titleText : "");
                        params.titleBarView.setCenterTextColor(0xffffffff);
                        params.titleBarView.setCenterAlpha(1f);
                        if (params.isShowShare) {
                            params.titleBarView.setRightImage(R.drawable.icon_share_logo);
                            params.titleBarView.setRightButtonAlpha(1f);
                        }
                    }
                }

                // Saved so the next callback can tell which way the bar is moving.
                oldScrollY = scrollY;
            }
        });
    }

    /**
     * 返回顶部
     *
     * @param appBar
     */
    private void scrollToTop(AppBarLayout appBar) {
        // An offset of 0 means fully expanded, so nothing is done, even if the page's own list is
        // scrolled.
        if (oldScrollY == 0) {
            return;
        }
        if (appBar != null) {
            // The app bar is expanded first, then the visible page's list is scrolled: page 0 is
            // the intro, page 1 the comments.
            appBar.setExpanded(true);
        }

        if (viewPager != null) {
            int position = viewPager.getCurrentItem();
            if (position == 0) {
                if (courseMenuDetailIntroFragment != null) {
                    courseMenuDetailIntroFragment.scrollToTop();
                }
            } else if (position == 1) {
                if (commentFragment != null) {
                    commentFragment.scrollToTop();
                }
            }
        }

    }

    private void showLoading() {
        // Checks isShowing so repeated fetches don't stack loaders.
        if (loadingHelper != null && !loadingHelper.isShowing()) {
            loadingHelper.show(getSupportFragmentManager(), true);
        }
    }

    private void hideLoading() {
        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Subscribe
    public void onEvent(EventBusEvents.YSJDUpdateMenu event) {
        fetchData();
    }

    @Subscribe
    public void onEvent(EventBusEvents.ExitCourseReportEvent event) {
        LogHelper.i(TAG, "ExitCourseReportEvent");
        fetchData();
    }

}
