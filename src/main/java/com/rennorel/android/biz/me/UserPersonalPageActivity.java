/*
 * Shows one user's personal page: a header with name, avatar, blurred cover and privilege badge,
 * then rows of self-built dance menus, collected menus, collected courses and recently viewed
 * courses. Another screen opens it through start with a user id. initView binds the views and
 * creates the loading dialog helper, and initData reads the id and calls fetchData. fetchData
 * requests the page through BizRequest, and its callback hands the data to showContent.
 * showContent stores the model, switches each section and the empty view on or off, filters and
 * de-duplicates two lists, then gives each RecyclerView a new adapter whose item taps open a menu
 * or course detail screen.
 */
package com.rennorel.android.biz.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseDetailActivity;
import com.rennorel.android.biz.course.justdance.solo.page.YSJDCourseMenuDetailActivity;
import com.rennorel.android.biz.course.model.CourseModel;
import com.rennorel.android.biz.course.model.DanceMenuModel;
import com.rennorel.android.biz.me.adapter.UserPersonalCourseListAdapter;
import com.rennorel.android.biz.me.adapter.UserPersonalMenuListAdapter;
import com.rennorel.android.biz.me.model.UserPersonalModel;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.log.AliLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UserPersonalPageActivity extends BaseActivity {

    private static final String TAG = UserPersonalPageActivity.class.getSimpleName();

    private TextView tvName;
    private TextView tvCollectMore;
    private ImageView ivAvatar;
    private ImageView ivFrontCover;
    private ImageView ivPrivilege;
    private RecyclerView rvCreatedMenu;
    private RecyclerView rvCollectedMenu;
    private RecyclerView rvCollect;
    private RecyclerView rvRecently;
    private LinearLayout llCreatedMenu;
    private LinearLayout llCollectedMenu;
    private LinearLayout llCollect;
    private LinearLayout llRecently;
    private LinearLayout llEmpty;

    /**
     * Read from the "userId" extra; 0 means no id was passed, and fetchData then sends no request.
     */
    private int mUserId;

    /**
     * Set only by showContent; duplicateRemove replaces its recentDanceList with the de-duplicated
     * copy.
     */
    private UserPersonalModel mPersonalModel;
    private LoadingHelper loadingHelper;

    /**
     * Built by filterPrivateMenu; if the self-built list fails the check, this is never assigned
     * and stays null on a first load.
     */
    private List<DanceMenuModel> filterMenuList;


    /**
     * The extra key must match the one read in initData, or the page opens with id 0 and loads
     * nothing.
     */
    public static void start(Context context, int userId) {
        Intent intent = new Intent(context, UserPersonalPageActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        initTitleBar();
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();
        titleBarView.setLeftButtonAlpha(1);

        tvName = findViewById(R.id.tv_user_home_name);
        tvCollectMore = findViewById(R.id.tv_user_home_collect_more);
        ivAvatar = findViewById(R.id.iv_user_home_avatar);
        ivFrontCover = findViewById(R.id.iv_user_home_front_cover);
        ivPrivilege = findViewById(R.id.iv_ysjd_privilege);

        rvCreatedMenu = findViewById(R.id.rv_user_home_created_dance_menu);
        rvCollectedMenu = findViewById(R.id.rv_user_home_collected_dance_menu);
        rvCollect = findViewById(R.id.rv_user_home_collect);
        rvRecently = findViewById(R.id.rv_user_home_recently);

        llCreatedMenu = findViewById(R.id.ll_user_home_created_dance_menu);
        llCollectedMenu = findViewById(R.id.ll_user_home_collected_dance_menu);
        llCollect = findViewById(R.id.ll_user_home_collect);
        llRecently = findViewById(R.id.ll_user_home_recently);
        llEmpty = findViewById(R.id.ll_empty);

        // Reads mUserId when tapped rather than when the listener is set, so it sees the id that
        // initData stores later.
        tvCollectMore.setOnClickListener(v -> UserDanceCollectActivity.start(UserPersonalPageActivity.this, mUserId));

        AliLogManager.loge(TAG, "initView");
        // fetchData checks this helper, so the request is sent only once the helper exists.
        loadingHelper = new LoadingHelper();
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_user_personal_page;
    }

    @Override
    public void initData() {
        super.initData();
        if (getIntent() != null) {
            // getIntExtra falls back to 0 when the extra is missing, which stops fetchData.
            mUserId = getIntent().getIntExtra("userId", 0);
        }

        AliLogManager.loge(TAG, "initData mUserId == " + mUserId);

        fetchData();
    }

    private void fetchData() {
        // Both conditions are needed: a zero id has no page to ask for, and a null helper means
        // initView has not run or onDestroy has already cleared it.
        if (mUserId != 0 && loadingHelper != null) {
            Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
            map.put("userId", String.valueOf(mUserId));

            showLoading();
            BizRequest.getInstance().getUserPersonalPage(map, new RequestListener<BaseModel<UserPersonalModel>>() {
                @Override
                public void onResponse(BaseModel<UserPersonalModel> userPersonalModelBaseModel) {
                    // The dialog is dismissed before the response is checked, so it also closes
                    // when the response is rejected and no content is shown.
                    hideLoading();

                    if (ObjectHelper.isIllegal(userPersonalModelBaseModel)) {
                        return;
                    }

                    AliLogManager.loge(TAG, "userPersonalModelBaseModel.data == " + (userPersonalModelBaseModel.data == null));
                    showContent(userPersonalModelBaseModel.data);
                }

                @Override
                public void onFailure(Throwable e) {
                    AliLogManager.loge(TAG, "fetchData failed");
                    // On failure only the dialog is closed; the sections keep whatever visibility
                    // the layout gives them.
                    hideLoading();
                }
            });
        } else {
            AliLogManager.loge(TAG, "fetchData mUserId == " + mUserId + "  loadingHelper == null :" + (loadingHelper == null));
        }
    }

    private void showContent(UserPersonalModel model) {
        if (ObjectHelper.isIllegal(model)) {
            return;
        }

        mPersonalModel = model;

        // With no user object the header views are left as the layout has them, while the lists
        // below are still filled.
        if (!ObjectHelper.isIllegal(mPersonalModel.user)) {
            tvName.setText(mPersonalModel.user.userName);
            // The same avatar URL feeds both images: a plain copy in the avatar view and a blurred
            // copy as the cover, each falling back to the default avatar drawable.
            ImageManager.loadPlaceHolder(this, mPersonalModel.user.avatarUrl, ivAvatar, R.drawable.default_avater_male);
            ImageManager.loadBlur(this, mPersonalModel.user.avatarUrl, ivFrontCover, R.drawable.default_avater_male);
            ivPrivilege.setVisibility(mPersonalModel.user.dancePrivilege ? View.VISIBLE : View.GONE);
        }
        AliLogManager.loge(TAG, "mPersonalModel.collectedDanceList.size() == " + (mPersonalModel.collectedDanceList == null ? "null" : mPersonalModel.collectedDanceList.size()));
        AliLogManager.loge(TAG, "mPersonalModel.recentDanceList.size() == " + (mPersonalModel.recentDanceList == null ? "null" : mPersonalModel.recentDanceList.size()));

        // Each section's container is shown only when its own list passes ObjectHelper's check.
        llCreatedMenu.setVisibility(!ObjectHelper.isIllegal(mPersonalModel.selfBuiltDanceMenuList) ? View.VISIBLE : View.GONE);

        llCollectedMenu.setVisibility(!ObjectHelper.isIllegal(mPersonalModel.collectedDanceMenuList) ? View.VISIBLE : View.GONE);

        llCollect.setVisibility(!ObjectHelper.isIllegal(mPersonalModel.collectedDanceList) ? View.VISIBLE : View.GONE);

        llRecently.setVisibility(!ObjectHelper.isIllegal(mPersonalModel.recentDanceList) ? View.VISIBLE : View.GONE);


        tvCollectMore.setVisibility(mPersonalModel.hasMoreCollected ? View.VISIBLE : View.GONE);

        // The empty view appears only when all four lists fail the check; if any one of them has
        // content, it is hidden.
        if (ObjectHelper.isIllegal(mPersonalModel.collectedDanceList) && ObjectHelper.isIllegal(mPersonalModel.recentDanceList)
                && ObjectHelper.isIllegal(mPersonalModel.selfBuiltDanceMenuList) && ObjectHelper.isIllegal(mPersonalModel.collectedDanceMenuList)) {
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            llEmpty.setVisibility(View.GONE);
        }

        // Must run before the first adapter is built, because that adapter takes filterMenuList
        // rather than the server's list.
        filterPrivateMenu(mPersonalModel.selfBuiltDanceMenuList);

        // The two menu rows scroll horizontally; the two course lists below use
        // LinearLayoutManager's default vertical orientation.
        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(this);
        linearLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvCreatedMenu.setLayoutManager(linearLayoutManager1);
        UserPersonalMenuListAdapter menuListAdapter = new UserPersonalMenuListAdapter(this, filterMenuList);
        menuListAdapter.setItemLister(danceMenuModel -> {
            YSJDCourseMenuDetailActivity.start(UserPersonalPageActivity.this, danceMenuModel.danceMenuId);
        });
        rvCreatedMenu.setAdapter(menuListAdapter);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this);
        linearLayoutManager2.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvCollectedMenu.setLayoutManager(linearLayoutManager2);
        UserPersonalMenuListAdapter menuListCollectedAdapter = new UserPersonalMenuListAdapter(this, mPersonalModel.collectedDanceMenuList);
        menuListCollectedAdapter.setItemLister(danceMenuModel -> {
            YSJDCourseMenuDetailActivity.start(UserPersonalPageActivity.this, danceMenuModel.danceMenuId);
        });
        rvCollectedMenu.setAdapter(menuListCollectedAdapter);

        /**
         * 去重
         */
        duplicateRemove(mPersonalModel.recentDanceList);
        AliLogManager.loge(TAG, "duplicateRemove mPersonalModel.recentDanceList.size() == " + (mPersonalModel.recentDanceList == null ? "null" : mPersonalModel.recentDanceList.size()));

        LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(this);
        rvCollect.setLayoutManager(linearLayoutManager3);
        UserPersonalCourseListAdapter collectListAdapter = new UserPersonalCourseListAdapter(this,mPersonalModel.collectedDanceList);
        collectListAdapter.setItemLister(courseId -> {
            // Both course lists open the same detail screen with the tapped course id and the
            // fixed argument 4.
            YSJDCourseDetailActivity.start(UserPersonalPageActivity.this, courseId, 4);
        });
        rvCollect.setAdapter(collectListAdapter);

        LinearLayoutManager linearLayoutManager4 = new LinearLayoutManager(this);
        rvRecently.setLayoutManager(linearLayoutManager4);
        UserPersonalCourseListAdapter recentListAdapter = new UserPersonalCourseListAdapter(this,mPersonalModel.recentDanceList);
        recentListAdapter.setItemLister(courseId -> {
            YSJDCourseDetailActivity.start(UserPersonalPageActivity.this, courseId, 4);
        });
        rvRecently.setAdapter(recentListAdapter);
    }

    /**
     * 去重
     */
    private void duplicateRemove(List<CourseModel> recentDanceList) {
        if (ObjectHelper.isIllegal(recentDanceList)) {
            return;
        }

        List<Integer> courseIds = new ArrayList<>();
        List<CourseModel> courseModels = new ArrayList<>();

        for (CourseModel courseModel : recentDanceList) {
            if (!courseIds.contains(courseModel.courseId)) {
                courseModels.add(courseModel);
                courseIds.add(courseModel.courseId);
            }
        }

        // If nothing was collected, the model's list stays as it was.
        if (!courseModels.isEmpty()) {
            // The list passed in is the model's own list, so clearing it empties that object for
            // any other holder before the field is pointed at the new copy.
            mPersonalModel.recentDanceList.clear();

            mPersonalModel.recentDanceList = courseModels;
        }
    }

    /**
     * 过滤自建菜单：仅保留隐藏的或自己创建的
     */
    private void filterPrivateMenu(List<DanceMenuModel> selfBuiltDanceMenuList) {
        if (ObjectHelper.isIllegal(selfBuiltDanceMenuList)) {
            return;
        }

        // A fresh list on every call, so menus from an earlier response are not carried over.
        filterMenuList = new ArrayList<>();

        for (DanceMenuModel danceMenuModel : selfBuiltDanceMenuList) {
            if (danceMenuModel.hidden != 0 || danceMenuModel.mySelfBuilt) {
                filterMenuList.add(danceMenuModel);
            }
        }
    }

    private void showLoading() {
        // The isShowing check keeps a second call from showing the dialog again while it is
        // already up.
        if (loadingHelper != null && loadingHelper.isShowing() == false)
            loadingHelper.show(getSupportFragmentManager(), true);
    }

    private void hideLoading() {
        if (loadingHelper != null)
            loadingHelper.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog and clears the reference, so a late callback's hideLoading
        // does nothing and a later fetchData sends no request.
        if (loadingHelper != null) {
            loadingHelper.dismiss();
            loadingHelper = null;
        }
    }
}
