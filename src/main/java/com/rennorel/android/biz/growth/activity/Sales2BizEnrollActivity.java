/*
 * Loads one plan by id through fetchScheduleDetail, fills the header views from it, and on the
 * enroll button sends scheduleEnroll for the same id. The state in the enroll answer picks the
 * route: an order that still needs payment opens PayActivity with a string map, a finished
 * purchase records the order id, posts PaySuccessEvent and returns to MainActivity, and any other
 * state only shows the server hint. initView reads scheduleId from the launch intent, and it must
 * be set before initData builds its request. scheduleModel is filled by the detail load and is the
 * fallback when the enroll answer carries no schedule.
 */
package com.rennorel.android.biz.growth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.PayActivity;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.common.CommonFactory;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ImageManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.NumberFormat;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.ToastManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * 投放活动的计划报名页：展示计划（schedule/detail），报名后付费计划去支付页，免费计划直接报名成功。
 */
public class Sales2BizEnrollActivity extends BaseActivity {

    /**
     * The same key is written by start and read in initView, so the two must stay in step.
     */
    private static final String KEY_SCHEDULE_ID = "scheduleId";

    /**
     * Stays 0 when the intent has no extra, and 0 is then sent as "0" in both requests.
     */
    private int scheduleId;
    /**
     * Null until the detail request succeeds; showContent and the enroll fallback both allow for
     * that.
     */
    private ScheduleModel scheduleModel;
    /**
     * Shown when enroll begins and dismissed in both enroll callbacks, so every exit path has to
     * dismiss it.
     */
    private final LoadingHelper loadingHelper = new LoadingHelper();

    /**
     * A null context does nothing. A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK,
     * because Android needs it to start an activity from outside an activity task.
     */
    public static void start(Context context, int scheduleId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, Sales2BizEnrollActivity.class);
        intent.putExtra(KEY_SCHEDULE_ID, scheduleId);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_sales2biz_enroll;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initTitleBar();
        titleBarView.setCenterText("计划报名");
        scheduleId = getIntent().getIntExtra(KEY_SCHEDULE_ID, 0);
        TextView tvEnroll = findViewById(R.id.tv_sales_enroll);
        tvEnroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard is keyed by the view id, so a quick second tap does not send a second
                // enroll request while the first is still pending.
                if (DisplayUtils.isFastDoubleClickNew(tvEnroll.getId())) {
                    return;
                }
                enroll();
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", String.valueOf(scheduleId));
        BizRequest.getInstance().fetchScheduleDetail(params, new RequestListener<BaseModel<ScheduleModel>>() {
            @Override
            public void onResponse(BaseModel<ScheduleModel> response) {
                // A rejected answer or a failure leaves the views as the layout defines them, with
                // no message shown.
                if (response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                scheduleModel = response.data;
                showContent();
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
    }

    @Override
    public void showContent() {
        // Returns until the detail has loaded, so a call before that has no effect.
        if (scheduleModel == null) {
            return;
        }
        ImageManager.load(this, CommonFactory.buildImageUrl(scheduleModel.scheduleImage),
                (ImageView) findViewById(R.id.iv_sales_schedule), R.drawable.ysca_holder_catagory);
        ((TextView) findViewById(R.id.tv_sales_schedule_name)).setText(scheduleModel.scheduleName);
        ((TextView) findViewById(R.id.tv_sales_schedule_detail)).setText(String.format("%s %d天 %s",
                scheduleModel.scheduleIntensity == null ? "" : scheduleModel.scheduleIntensity, scheduleModel.dayAmount,
                scheduleModel.teacher == null ? "" : scheduleModel.teacher.teacherName + "教练"));
        ((TextView) findViewById(R.id.tv_sales_schedule_price)).setText("¥" + NumberFormat.tripZeros(scheduleModel.price));
    }

    private void enroll() {
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("scheduleId", String.valueOf(scheduleId));
        BizRequest.getInstance().scheduleEnroll(params, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> response) {
                // Dismissed before any check, so the loading view also closes on the early return
                // below.
                loadingHelper.dismiss();
                // Read before the legality check because the hint serves three uses: the pay page
                // alert, the success event and the toast for other states.
                String hint = response.getHint();
                if (response.isIllegal() || ObjectHelper.isIllegal(response.data)) {
                    return;
                }
                // Prefers the schedule in the enroll answer and falls back to the one loaded for
                // display; both may be null.
                ScheduleModel schedule = response.data.schedule != null ? response.data.schedule : scheduleModel;
                String coachName = schedule != null && schedule.teacher != null ? schedule.teacher.teacherName : "";
                if (response.data.state == EnrollModel.STATE_ORDERED_SUCCESS) {
                    HashMap<String, String> payMap = new HashMap<>();
                    payMap.put("orderId", response.data.orderId);
                    payMap.put("scheduleName", schedule == null ? "" : schedule.scheduleName);
                    payMap.put("coachName", coachName);
                    // Without a schedule the pay page gets "0" as the start date.
                    payMap.put("startDate", String.valueOf(schedule == null ? 0 : schedule.startDate));
                    // Divides by 100 as a float, so a totalFee of 1990 becomes "19.9" and 500
                    // becomes "5.0".
                    payMap.put("totalFee", String.valueOf(response.data.totalFee / 100f));
                    // alert_tip is put into the map only when the server sent a hint.
                    if (!TextUtils.isEmpty(hint)) {
                        payMap.put("alert_tip", hint);
                    }
                    PayActivity.start(Sales2BizEnrollActivity.this, payMap, schedule, response.data.needPhone);
                } else if (response.data.state == EnrollModel.STATE_BUY_SUCCESS) {
                    String orderId = response.data.orderId;
                    // TextUtils.isDigitsOnly returns true for "", so the empty check must come
                    // first. Together the two checks keep non-numeric ids away from
                    // Long.parseLong.
                    if (!TextUtils.isEmpty(orderId) && TextUtils.isDigitsOnly(orderId)) {
                        SPManager.getInstance().putLong(Sales2BizEnrollActivity.this, "lastestOrderId", Long.parseLong(orderId));
                    }
                    EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
                    event.coachName = coachName;
                    event.alertTip = hint;
                    event.enrollPopupModel = response.data.enrollPopup;
                    EventBusManager.post(event);
                    MainActivity.start(Sales2BizEnrollActivity.this, MainActivity.class);
                    // Finishing keeps back navigation from returning to a plan that is already
                    // bought.
                    finish();
                } else {
                    // Any state other than the two handled ones just shows the server hint.
                    ToastManager.show(Sales2BizEnrollActivity.this, hint);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed request closes the loading view and says nothing to the user.
                loadingHelper.dismiss();
            }
        });
    }
}
