/*
 * Shows the result page after a dance session. initData first shows a loading dialog and checks
 * the network. It then either fetches a saved report (route "courseReport/dance" with a non-zero
 * report id) or posts the completion of the dance just played, using the intent's "data" map
 * merged into common request fields. A valid response blurs the course image into the background,
 * passes the model to the report and share fragments, and shows one of them. An invalid response
 * or a failed request shows a network-failure view whose refresh runs initData again. Both
 * fragments live in one container and are switched with hide/show transactions, with
 * mIsShowingShareFragment recording which one is visible. The close button and the back key both
 * go through dealExit.
 */
package com.rennorel.android.biz.course.justdance.solo.page;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennorel.android.BizApplication;
import com.rennorel.android.R;
import com.rennorel.android.biz.course.accompany.page.YSBSBaseActivity;
import com.rennorel.android.biz.course.accompany.service.YSBSCourseService;
import com.rennorel.android.biz.course.component.network.NetFailComponent;
import com.rennorel.android.biz.course.component.network.NetFailFragment;
import com.rennorel.android.biz.course.model.DanceReportModel;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.common.ScreenAdaptiveManager;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.NetworkManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.castscreen.LeboManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.growingio.GIOManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.growingio.android.sdk.autoburry.VdsAgent;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 舞蹈报告页
 */

public class YSJDCourseResultActivity extends YSBSBaseActivity {

    /**
     * Intent extra key for the report id; the same string is reused as the request field name when
     * the saved report is fetched.
     */
    public static final String KEY_COURSEREPORTID = "courseReportId";
    /**
     * Intent extra key; the value "courseReport/dance" selects fetching a saved report instead of
     * posting a completion.
     */
    public static final String KEY_ROUTE = "route";
    private static final String TAG = "YSJDCourseResultActivity";

    private ImageView ivFrontCover;
    private ImageView ivClose;

    private NetFailComponent netFailComponent;
    private LoadingHelper loadingHelper;

    private FragmentManager mFragmentManager;

    private YSJDCourseReportFragment mReportFragment;
    private YSJDCourseShareFragment mShareFragment;
    /**
     * True while the share page is the visible one; dealExit reads it so that back first returns
     * to the report page instead of leaving.
     */
    private boolean mIsShowingShareFragment = false;

    /**
     * Read from the intent in initData, so it stays null until then and dealExit takes the
     * non-report branch.
     */
    private String route;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate so that views the base class creates there use the
        // adjusted density.
        ScreenAdaptiveManager.setCustomDensitySmallScreen(this, true);
        super.onCreate(savedInstanceState);

        AliLogManager.loge(TAG, "onCreate");

        hideStatusBarMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AliLogManager.loge(TAG, "onResume");
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        AliLogManager.loge(TAG, "initView");
        ivFrontCover = (ImageView) findViewById(R.id.iv_user_center_front_cover);
        ivClose = (ImageView) findViewById(R.id.iv_dance_course_report_close);
        // The close button and the back key share dealExit, so both follow the same exit rules.
        ivClose.setOnClickListener(v -> {
            VdsAgent.lambdaOnClick(v);
            dealExit();
        });
        loadingHelper = new LoadingHelper();
        // Must run before initData, because showNetFail uses netFailComponent without a null
        // check.
        initNetFail();

        mFragmentManager = getSupportFragmentManager();

        // Both fragments are only created here; none is added until showReportFragment or
        // showShareFragment runs after a response.
        initFragment();
    }

    @Override
    public void initData() {
        super.initData();
        AliLogManager.loge(TAG, "initData");

        // The close button stays hidden while loading; in this class only showNetFail makes it
        // visible again.
        if (ivClose != null) {
            ivClose.setVisibility(View.GONE);
        }

        showLoading();

        // When offline no request is sent; the retry view's refresh calls initData again, so the
        // whole flow repeats.
        if (!NetworkManager.isNetworkConnected(this)) {
            hideLoading();
            showNetFail();
            return;
        }


        final Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        // Entries from the intent's "data" map are copied over the common fields, so a key present
        // in both takes the intent's value.
        final Map storeMap = (Map) intent.getSerializableExtra("data");
        Map bizMap = BizCommonFieldMap.buildCommonFieldMap();
        if (storeMap == null) {
            AliLogManager.loge(TAG, "intent.getSerializableExtra(KEY_DATA) null");
        } else {
            Iterator<Map.Entry> iterator = storeMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = iterator.next();
                bizMap.put(entry.getKey(), entry.getValue());
            }
        }
        route = intent.getStringExtra(KEY_ROUTE);
        int courseReportId = intent.getIntExtra(KEY_COURSEREPORTID, 0);
        // Both conditions must hold: a missing id reads as 0 (the default here), so the report
        // route without an id falls through to posting a completion.
        if ("courseReport/dance".equals(route) && courseReportId != 0) {
            bizMap.put(KEY_COURSEREPORTID, String.valueOf(courseReportId));
            BizRequest.getInstance().fetchCourseReportOfDance(bizMap, new RequestListener<BaseModel<DanceReportModel>>() {
                @Override
                public void onResponse(BaseModel<DanceReportModel> response) {
                    AliLogManager.loge(TAG, "fetchCourseReportOfDance onResponse");
                    hideLoading();
                    // Any missing level of the chain, down to danceCompleteInfo, is treated as a
                    // failure and shows the retry view instead of partial content.
                    if (ObjectHelper.isIllegal(response) || response.isIllegal()
                            || ObjectHelper.isIllegal(response.data)
                            || ObjectHelper.isIllegal(response.data.courseReport)
                            || ObjectHelper.isIllegal(response.data.courseReport.danceCompleteInfo)) {
                        showNetFail();
                        return;
                    }
                    // courseImg is optional; without it the background is left unchanged and the
                    // page is still shown.
                    if (response.data.courseReport.courseImg != null) {
                        ImageManager.loadBlur(YSJDCourseResultActivity.this, response.data.courseReport.courseImg.url, ivFrontCover);
                    }

                    removeNetFail();
                    // On this route only the share fragment gets data and is shown; the report
                    // fragment is not added here.
                    if (mShareFragment != null){
                        mShareFragment.setData(response.data, route);
                    }

                    showShareFragment();
                }

                @Override
                public void onFailure(Throwable t) {
                    AliLogManager.loge(TAG, "fetchCourseReportOfDance onFailure " + t.toString());
                    hideLoading();
                    showNetFail();
                }
            });
        } else {
            // Defaults to 4 when the extra is absent; it is passed on to the report fragment.
            final int entrance = intent.getIntExtra("entrance", 4);

            // Only positive menu ids are sent; zero or less leaves the danceMenuId field out.
            int menuId = YSBSCourseService.getInstance().getDanceMenuId();
            if (menuId > 0) {
                bizMap.put("danceMenuId", String.valueOf(menuId));
            }

            BizRequest.getInstance().postDanceCourseComplete(bizMap, new RequestListener<BaseModel<DanceReportModel>>() {
                @Override
                public void onResponse(BaseModel<DanceReportModel> response) {
                    AliLogManager.loge(TAG, "onResponse");
                    hideLoading();
                    if (ObjectHelper.isIllegal(response) || response.isIllegal()
                            || ObjectHelper.isIllegal(response.data)
                            || ObjectHelper.isIllegal(response.data.courseReport)
                            || ObjectHelper.isIllegal(response.data.courseReport.danceCompleteInfo)) {
                        showNetFail();
                        return;
                    }
                    if (response.data.courseReport.courseImg != null) {
                        ImageManager.loadBlur(YSJDCourseResultActivity.this, response.data.courseReport.courseImg.url, ivFrontCover);
                    }

                    removeNetFail();

                    if (mReportFragment != null) {
                        // The raw danceCompleteInfo string from the intent's map is passed along,
                        // or null when the intent had no map.
                        mReportFragment.setData(response.data,
                                storeMap == null ? null : (String) storeMap.get("danceCompleteInfo"),
                                entrance);
                    }

                    if (mShareFragment != null){
                        mShareFragment.setData(response.data, route);
                    }

                    // The analytics event is built inside try, so a JSON or service error only
                    // prints a stack trace and the report page is still shown.
                    try {
                        JSONObject params = new JSONObject();
                        params.put("courseScore", String.valueOf(response.data.courseReport.courseScore));
                        params.put("courseName", bizMap.get("courseName"));
                        params.put("usingPattern", GIOManager.getUsingPattern());
                        // Only the exact string "true" counts as finished; an absent or other
                        // value is recorded as not finished.
                        params.put("isFinished", "true".equals(bizMap.get("isFinished")) ? "完成" : "未完成");

                        // Scene is chosen from the start entrance: 1 and 3 map directly, and 2
                        // splits on whether the dance menu started the process. For example,
                        // entrance 2 with a menu start gives "舞蹈详情页-单跳这支舞", and any other entrance
                        // gives "未知".
                        if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 1) {
                            params.put("scene", "舞单详情页");
                        } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2
                                && !YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                            params.put("scene", "舞蹈详情页-即刻舞动");
                        } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 2
                                && YSBSCourseService.getInstance().isJDCourseProcessStartByDanceMenu()) {
                            params.put("scene", "舞蹈详情页-单跳这支舞");
                        } else if (YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 3) {
                            params.put("scene", "新手引导流程");
                        } else {
                            params.put("scene", "未知");
                        }

                        params.put("isContinuous", GIOManager.getIsContinuousMode());

                        params.put("danceMenu", YSBSCourseService.getInstance().getDanceMenuName());

                        GIOManager.track("client_justdance_complete_sw", params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After a completion the report page is shown first; the share page is reached
                    // through the report fragment's onShowSharePage.
                    showReportFragment();
                }

                @Override
                public void onFailure(Throwable t) {
                    hideLoading();
                    showNetFail();
                    AliLogManager.loge(TAG, "onFailure : " + t.toString());
                }
            });
        }
    }

    /**
     * Clears the network-failure view so the content below it can be seen.
     */
    public void showContent(DanceReportModel danceReportModel, boolean isFinish) {
        removeNetFail();
    }

    private void initFragment() {
        mReportFragment = YSJDCourseReportFragment.newInstance();
        // The fragments' callbacks lead back into this activity's page toggles and exit path.
        mReportFragment.setPageChangeListener(new YSJDCourseReportFragment.JDReportPageChangeListener() {
            @Override
            public void onShowSharePage() {
               showShareFragment();
            }

            @Override
            public void exitDanceCourse() {
                dealExit();
            }
        });

        mShareFragment = YSJDCourseShareFragment.newInstance();
        mShareFragment.setOnPageChangeListener(new YSJDCourseShareFragment.JDSharePageChangeListener() {
            // Closing the share page hides it and then shows the report page, adding the report
            // fragment if it was never added.
            @Override
            public void onPageClose() {
                hideShareFragment();
                showReportFragment();
            }
        });
    }

    private void showReportFragment() {
        // Fetched here as well in case this runs before initView has set the manager.
        if (mFragmentManager == null){
            mFragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mReportFragment != null) {
            mIsShowingShareFragment = false;
            // The first call adds the fragment; later calls show the instance already added, so
            // its views and state are kept.
            if (!mReportFragment.isAdded()) {
                // transaction.add is evaluated as an argument, so the add always happens; VdsAgent
                // only receives the transaction and its result.
                VdsAgent.onFragmentTransactionAdd(transaction, R.id.rl_fragment_container,
                        mReportFragment, transaction.add(R.id.rl_fragment_container, mReportFragment));
                // commitAllowingStateLoss lets a response that arrives after state was saved still
                // change the page instead of throwing IllegalStateException.
                transaction.commitAllowingStateLoss();
            } else {
                // Hiding the share page in the same transaction makes both changes take effect
                // together.
                if (mShareFragment != null && mShareFragment.isAdded()) {
                    transaction.hide(mShareFragment);
                }

                VdsAgent.onFragmentShow(transaction, mReportFragment, transaction.show(mReportFragment));
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void showShareFragment() {
        if (mFragmentManager == null){
            mFragmentManager = getSupportFragmentManager();
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (mShareFragment != null) {
            // The flag is set before the commit, so dealExit sees the share page as current right
            // away.
            mIsShowingShareFragment = true;
            if (!mShareFragment.isAdded()) {
                VdsAgent.onFragmentTransactionAdd(transaction, R.id.rl_fragment_container, mShareFragment,
                        transaction.add(R.id.rl_fragment_container, mShareFragment));

                // The report page is hidden in the same transaction that adds the share page, so
                // only one is visible in the container.
                if (mReportFragment != null && mReportFragment.isAdded()) {
                    transaction.hide(mReportFragment);
                }

                transaction.commitAllowingStateLoss();
            } else {
                if (mReportFragment != null && mReportFragment.isAdded()) {
                    transaction.hide(mReportFragment);
                }
                VdsAgent.onFragmentShow(transaction, mShareFragment, transaction.show(mShareFragment));
                transaction.commitAllowingStateLoss();
            }
        }
    }

    private void hideReportFragment(){
        // Does nothing if the manager is unset or the fragment was never added.
        if (mFragmentManager == null || mReportFragment == null || !mReportFragment.isAdded()){
            return;
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();

        transaction.hide(mReportFragment);
        transaction.commitAllowingStateLoss();
    }

    private void hideShareFragment(){
        if (mFragmentManager == null || mShareFragment == null || !mShareFragment.isAdded()){
            return;
        }

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.hide(mShareFragment);
        transaction.commitAllowingStateLoss();
        // The flag is cleared only when a hide was actually committed; the early return leaves it
        // unchanged.
        mIsShowingShareFragment = false;
    }

    private void initNetFail() {
        netFailComponent = new NetFailComponent();
        netFailComponent.setNetFailBgColor(getResources().getColor(R.color.black_111111));
        // Retry reruns initData from the start, including the loading dialog, hiding the close
        // button and the network check.
        netFailComponent.setRefreshListener(new NetFailFragment.RefreshListener() {
            @Override
            public void refresh() {
                YSJDCourseResultActivity.this.initData();
            }
        });

    }

    private void showNetFail() {
        // Request callbacks can arrive after the activity starts finishing; this guard skips
        // fragment work in that case.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Uses its own container, rl_net_refresh, separate from the report and share container.
        netFailComponent.add(getSupportFragmentManager(), R.id.rl_net_refresh);

        // The close button is shown only in the failure state, so the user can still leave while
        // no content loads.
        if (ivClose != null) {
            ivClose.setVisibility(View.VISIBLE);
        }
    }

    private void removeNetFail() {
        if (netFailComponent != null) {
            netFailComponent.remove(getSupportFragmentManager());
        }
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_ysjd_course_result;
    }

    @Override
    public void release() {
        // Stops PCM data on the casting manager, then finishes the activity.
        super.release();
        LeboManager.getInstance().stopPCMData();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //是否点击了返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dealExit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dealExit() {
        // On the saved-report route the page closes at once, with no confirmation and no
        // exitProcess.
        if ("courseReport/dance".equals(route)) {
            release();
        } else {
            // On a completed session, back from the share page returns to the report page instead
            // of exiting.
            if (mIsShowingShareFragment){
                hideShareFragment();
                showReportFragment();

                return;
            }

            // The flag defaults to true and is set to false only on the positive answer, so
            // cancelling shows the dialog again next time.
            if (SPManager.getInstance().getBoolean(BizApplication.getInstance(), "is_first_show_dance_alert", true)) {
                AlertManager.show(getSupportFragmentManager(),
                        (String) getResources().getText(R.string.ysjd_course_report_close_alert_content), false, new AlertManager.AlertListener() {
                            @Override
                            public void onPositive() {
                                SPManager.getInstance().putBoolean(YSJDCourseResultActivity.this, "is_first_show_dance_alert", false);
                                exitProcess();
                            }

                            @Override
                            public void onNegative() {

                            }
                        });
            } else {
                exitProcess();
            }
            // Runs right after the dialog is shown or exitProcess returns, before the user has
            // answered any dialog.
            LeboManager.getInstance().stopMirror();
        }
    }

    private void exitProcess() {
        // Entrance 3 is the one the analytics mapping labels the new-user flow; in that case
        // MainActivity is started before this page finishes.
        boolean isNewUserFlow = YSBSCourseService.getInstance().getDanceCourseStartEntrance() == 3;
        if (isNewUserFlow) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        release();

        // Called after release, which has already asked the activity to finish.
        YSBSCourseService.getInstance().exitCourse(2);
    }

    private void showLoading() {
        // Null-checked because loadingHelper is only created in initView.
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        //在这里获取横竖屏的切换
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AliLogManager.loge(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");
            ScreenAdaptiveManager.setCustomDensitySmallScreen(this, true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            AliLogManager.loge(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");
        }
        super.onConfigurationChanged(newConfig);
    }
}
