/*
 * Shows a course-unlock screen: it fetches unlock data, fills a header background image, a long
 * detail image and a horizontal list of schedules, then lets the user enroll in the selected
 * schedule. initData starts fetchData, whose response goes to showContent; showContent builds
 * unLockCourseAdapter, which the pay button needs before it does anything. A click copies the
 * adapter's selected schedule into scheduleModel, and enroll and its callback both read that
 * field. Enroll results branch on state: 2 opens the payment page, 1 saves the order id, posts a
 * success event and returns to the main screen, and any other state shows the server hint. A
 * scroll listener fades the transparent title bar into a white bar with a centred title as the
 * page scrolls.
 */
package com.rennorel.android.biz.task.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennorel.android.R;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.PayActivity;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.biz.plan.model.UnLockModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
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
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.mob.MobSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CourseUnLockActivity extends BaseActivity {
    //scrollview头部背景图
    private ImageView ivCourseUnLockBg;
    //去购买
    private TextView tvToPay;
    private LoadingHelper loadingHelper;

    /**
     * Pixel thresholds for the title-bar fade, filled in initView and zero until then;
     * nameMarginTitle is the scroll distance over which the bar background fades in.
     */
    private int nameMarginTop = 0, titleHeight = 0, nameMarginTitle = 0;
    private SubsamplingScaleImageView ivCourseDetail;
    private NestedScrollView nestedScrollView;

    private RecyclerView rvCourseList;
    private UnLockCourseAdapter unLockCourseAdapter;
    /**
     * The schedule chosen at the last pay click; enroll skips the request while it is null, and
     * the enroll callback reads it for the receipt and event.
     */
    private ScheduleModel scheduleModel;

    /**
     * Never reassigned here, so every enroll request sends "true" for this flag.
     */
    private boolean unLockCourse = true;//是否解锁课程

    public static void start(Context context) {
        Intent intent = new Intent(context, CourseUnLockActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_course_unlock;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initData() {
        super.initData();
        fetchData();
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setTransparent();
        titleBarView.setLeftButtonWhite();

        // One helper is reused for every enroll request; each request shows it and both callbacks
        // dismiss it.
        loadingHelper = new LoadingHelper();

        ivCourseUnLockBg = (ImageView) findViewById(R.id.iv_unlock_bg);
        tvToPay = (TextView) findViewById(R.id.tv_to_pay);
        ivCourseDetail = (SubsamplingScaleImageView) findViewById(R.id.iv_coach_detail);
        rvCourseList = (RecyclerView) findViewById(R.id.rv_experience);
        // Horizontal list; it stays empty until showContent sets an adapter.
        rvCourseList.setLayoutManager(new LinearLayoutManager(MobSDK.getContext(), LinearLayoutManager.HORIZONTAL, false));
        nestedScrollView = (NestedScrollView) findViewById(R.id.nestedScrollView);

        // At a density of 3, nameMarginTop is 240 px, titleHeight 147 px and nameMarginTitle 93
        // px; these figures are used in the scroll examples below.
        nameMarginTop = DisplayUtils.dp2px(MobSDK.getContext(), 80);
        titleHeight = DisplayUtils.dp2px(MobSDK.getContext(), 49);
        nameMarginTitle = nameMarginTop - titleHeight;


        // Zoom is turned off, so the large detail image is only displayed at its fitted scale.
        ivCourseDetail.setZoomEnabled(false);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, final int scrollY, int oldScrollX, final int oldScrollY) {
                // Upward scrolling is handled by ranges: at or past nameMarginTop the bar is fully
                // opaque and titled, from 0 to nameMarginTitle the background and back button fade
                // in, and past nameMarginTitle plus half the bar height the title fades in.
                if (scrollY > oldScrollY) {
                    //上划
                    if (scrollY >= nameMarginTop) {
                        titleBarView.setBackgroundAlpha(1f);
                        titleBarView.setBackgroundWhite();
                        titleBarView.setLeftButtonBlack();
                        titleBarView.setLeftButtonAlpha(1f);
                        titleBarView.setCenterText("课程解锁");
                        titleBarView.setCenterAlpha(1f);

                    } else if (scrollY >= 0 && scrollY < nameMarginTop) {
                        // With the example numbers, scrollY 46 gives an alpha of 46/93, about
                        // 0.49.
                        if (scrollY <= nameMarginTitle) {
                            float alpha = (float) scrollY / (float) nameMarginTitle;
                            titleBarView.setBackgroundAlpha(alpha);
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setLeftButtonAlpha(alpha);
                        } else if (scrollY >= nameMarginTitle + titleHeight / 2f) {
                            titleBarView.setBackgroundAlpha(1f);
                            // The title fades in over half a bar height: with the example numbers,
                            // scrollY 200 gives (200 - 93 - 73.5) / 73.5, about 0.46, and it
                            // reaches 1 at 240.
                            float centerAlpha = (float) (scrollY - nameMarginTitle - titleHeight / 2f) / (titleHeight / 2f);
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setCenterText("课程解锁");
                            titleBarView.setCenterAlpha(centerAlpha);
                        } else if (scrollY == 0) {
                            titleBarView.setBackgroundAlpha(1f);
                            titleBarView.setTransparent();
                            titleBarView.setLeftButtonWhite();
                            titleBarView.setLeftButtonAlpha(1f);
                            titleBarView.setCenterText("");
                            titleBarView.setCenterAlpha(1f);
                        }
                        // Runs for every upward position below nameMarginTop, so a band between
                        // nameMarginTitle and the title-fade start only makes the background white
                        // without changing the alphas.
                        titleBarView.setBackgroundWhite();
                    }
                } else if (scrollY < oldScrollY) {
                    // Downward scrolling mirrors the fades; between nameMarginTitle plus half a
                    // bar and nameMarginTop nothing changes.
                    if (scrollY > 0 && scrollY <= nameMarginTop) {
                        if (scrollY >= nameMarginTitle && (float) scrollY <= nameMarginTitle + titleHeight / 2f) {
                            // With the example numbers, scrollY 130 gives 1 - (166.5 - 130) /
                            // 73.5, about 0.50.
                            float centerAlpha = 1 - (((float) nameMarginTitle + titleHeight / 2f - (float) scrollY) / (titleHeight / 2f));
                            titleBarView.setLeftButtonBlack();
                            titleBarView.setCenterText("");
                            titleBarView.setCenterAlpha(centerAlpha);
                            titleBarView.setBackgroundAlpha(1f);
                            titleBarView.setBackgroundWhite();
                            // Returning here stops the background fade below from also running for
                            // this position.
                            return;
                        }
                        if (scrollY < nameMarginTitle) {
                            float alpha = (float) scrollY / (float) nameMarginTitle;
                            titleBarView.setBackgroundAlpha(alpha);
                            titleBarView.setLeftButtonAlpha(alpha);
                        }
                    } else if (scrollY == 0) {
                        // Back at the very top, the bar returns to its initial look: transparent,
                        // with a white, fully visible back button and no title.
                        titleBarView.setBackgroundAlpha(1f);
                        titleBarView.setTransparent();
                        titleBarView.setLeftButtonWhite();
                        titleBarView.setLeftButtonAlpha(1f);
                        titleBarView.setCenterText("");
                        titleBarView.setCenterAlpha(1f);
                    }
                }
            }
        });

        tvToPay.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The adapter exists only after showContent has received a non-empty schedule
                // list, so earlier clicks do nothing.
                if (unLockCourseAdapter!=null){
                    scheduleModel =  unLockCourseAdapter.getSelectCourse();
                    enroll();
                }
            }
        });
    }

    /**
     * Requests the unlock data with the shared common fields; an illegal response shows nothing,
     * and a failure is ignored.
     */
    private void fetchData() {
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        BizRequest.getInstance().fetchUnLock(map, new RequestListener<BaseModel<UnLockModel>>() {
            @Override
            public void onResponse(BaseModel<UnLockModel> baseModel) {
                if (ObjectHelper.isIllegal(baseModel)) {
                    return;
                }
                showContent(baseModel.data);
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Returns without building an adapter when the model is illegal or has no schedules, so the
     * pay button stays inert.
     */
    public void showContent(UnLockModel model) {
        if (ObjectHelper.isIllegal(model)) {
            return;
        }
        if (model.scheduleList == null || model.scheduleList.size() == 0) {
            return;
        }
        if (model.courseContentImage != null) {
            // The detail image is first downloaded to a file, and that file is then handed to the
            // subsampling view, which renders large images in tiles.
            ImageManager.downloadOnly(this, CommonFactory.buildImageUrl(model.courseContentImage), new ImageManager.DownloadOnlyListener() {
                @Override
                public void onResourceReady(@NonNull File resource) {
                    LogHelper.i("TAG", " "+resource.getAbsolutePath()+" filename : "+resource.getName());
                    // Concatenating the File with an empty string gives its path string.
                    ivCourseDetail.setImage(ImageSource.uri(resource + ""));
                }
            });
        }

        if (model.compareImage != null) {
            ImageManager.load(this, CommonFactory.buildImageUrl(model.compareImage), ivCourseUnLockBg);
        }

        // A parallel list of selection states, one per schedule in the same order, with only the
        // first selected; e.g. three schedules give selected, unselected, unselected.
        List<UnLockCourseInfo>unLockCourseInfos = new ArrayList<>();
        for (int i = 0; i < model.scheduleList.size(); i++) {
            UnLockCourseInfo courseInfo = new UnLockCourseInfo();
            if (i ==0){
                courseInfo.isSelected = true;
            }
            unLockCourseInfos.add(courseInfo);
        }

        unLockCourseAdapter = new UnLockCourseAdapter(MobSDK.getContext(),model.scheduleList,unLockCourseInfos);
        rvCourseList.setAdapter(unLockCourseAdapter);
    }

    /**
     * Needs a chosen schedule; the loading dialog shown here is dismissed in both onResponse and
     * onFailure.
     */
    private void enroll() {
        if (scheduleModel == null) {
            return;
        }
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("scheduleId", String.valueOf(scheduleModel.scheduleId));
        map.put("unLockCourse", String.valueOf(unLockCourse));

        BizRequest.getInstance().scheduleEnroll(map, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> baseModel) {
                loadingHelper.dismiss();
                if (ObjectHelper.isIllegal(baseModel)) {
                    return;
                }
                String hint = baseModel.getHint();
                if (baseModel.isIllegal()) {
                    return;
                }
                if (ObjectHelper.isIllegal(baseModel.data)) {
                    return;
                }
                // The server's state picks the path: 2 means payment is needed, 1 means the
                // enrollment is complete, and any other value only shows the hint.
                int state = baseModel.data.state;
                if (state == 2) {
                    String orderId = baseModel.data.orderId;
                    HashMap<String, String> receiptInfo = new HashMap<>();
                    receiptInfo.put("orderId", orderId);
                    receiptInfo.put("scheduleName", scheduleModel.scheduleName);
                    receiptInfo.put("coachName", scheduleModel.teacher.teacherName);
                    receiptInfo.put("startDate", String.valueOf(baseModel.data.schedule.startDate));
                    LogHelper.i("startDate", baseModel.data.schedule.startDate + "————");
                    // The fee is divided by 100 and sent as text, e.g. 1990 becomes "19.9".
                    receiptInfo.put("totalFee", String.valueOf(baseModel.data.totalFee / 100f));
                    if (!TextUtils.isEmpty(hint)) { //给支付页面传入跳转提示
                        receiptInfo.put("alert_tip", hint);
                    }
                    PayActivity.start(CourseUnLockActivity.this, receiptInfo, scheduleModel, -1, baseModel.data.needPhone);
                } else if (state == 1) {
                    String orderId = baseModel.data.orderId;
                    if (!TextUtils.isEmpty(orderId)) {
                        // Expects a numeric order id, since parseLong throws on anything else; an
                        // empty id is skipped.
                        SPManager.getInstance().putLong(CourseUnLockActivity.this, "lastestOrderId", Long.parseLong(orderId));
                    }
                    EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
                    event.coachName = scheduleModel.teacher.teacherName;
                    event.alertTip = hint;
                    event.enrollPopupModel = baseModel.data.enrollPopup;
                    // The event is posted before the main screen starts, and this screen then
                    // finishes.
                    EventBusManager.post(event);
                    MainActivity.start(CourseUnLockActivity.this, MainActivity.class);
                    finish();
                } else {
                    ToastManager.show(CourseUnLockActivity.this, hint);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed request only closes the loading dialog; no message is shown.
                loadingHelper.dismiss();
            }
        });
    }
}
