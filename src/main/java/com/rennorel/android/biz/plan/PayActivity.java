/*
 * Shows the order that is passed in as a string map and lets the user pay it by WeChat Pay, Alipay
 * or Huabei instalments. A tap on confirm checks the order id and the phone binding, then asks the
 * server for a payment payload: state 1 means the order is already paid, otherwise the payload
 * goes to the WeChat or Alipay SDK. The SDK result comes back as an EventBus event that only
 * starts a server order query, and only a valid query answer leads to onPaySuccess. EventBus
 * registration happens in initView and is undone in onDestroy.
 */
package com.rennorel.android.biz.plan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.rennorel.android.R;
import com.rennorel.android.biz.login.LoginController;
import com.rennorel.android.biz.main.MainActivity;
import com.rennorel.android.biz.plan.model.AlipayModel;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.ScheduleModel;
import com.rennorel.android.biz.plan.model.WxPayModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.BaseActivity;
import com.rennorel.android.core.DateHelper;
import com.rennorel.android.core.DisplayUtils;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.LoadingHelper;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.SPManager;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.alipay.AlipayManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.HashMap;
import java.util.Map;

/**
 * 计划订单支付页：展示报名下单的订单（orderId、scheduleName、coachName、startDate、totalFee（元）、
 * alert_tip），用微信、支付宝或花呗分期支付。支付结果以服务端订单查询为准：已支付则记录订单、
 * 通知支付成功并回到首页；未支付则留在本页。
 */
public class PayActivity extends BaseActivity {

    private static final String TAG = PayActivity.class.getSimpleName();

    /**
     * The Intent extra keys: start writes them and initView reads them back, so both sides must
     * use the same constants.
     */
    private static final String KEY_PARAMS = "params";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_HB_CREDIT_NUM = "hb_credit_num";
    private static final String KEY_NEED_PHONE = "need_phone";

    /**
     * Order fields as strings (orderId, scheduleName, coachName, startDate, totalFee, alert_tip).
     * After initView this is never null, because a missing map is replaced with an empty one.
     */
    private HashMap<String, String> params;
    private ScheduleModel scheduleModel;
    /**
     * Instalment count. Any value of 0 or below, -1 included, hides the Huabei option.
     */
    private int hbCreditNum;
    private boolean needPhone;
    /**
     * Copied from params in initView. Every payment request and order query sends it, and pay()
     * does nothing while it is empty.
     */
    private String orderId;

    private RadioGroup rgPayType;
    private final LoadingHelper loadingHelper = new LoadingHelper();

    public static void start(Context context, HashMap<String, String> params, ScheduleModel scheduleModel, boolean needPhone) {
        // Starts without instalments by passing -1 as hbCreditNum.
        start(context, params, scheduleModel, -1, needPhone);
    }

    /**
     * @param hbCreditNum 选中的花呗分期期数，-1 表示没有选择分期
     */
    public static void start(Context context, HashMap<String, String> params, ScheduleModel scheduleModel, int hbCreditNum, boolean needPhone) {
        // A null context makes the call do nothing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(KEY_PARAMS, params);
        intent.putExtra(KEY_SCHEDULE, scheduleModel);
        intent.putExtra(KEY_HB_CREDIT_NUM, hbCreditNum);
        intent.putExtra(KEY_NEED_PHONE, needPhone);
        // Starting from a context that is not an Activity, such as the application context, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public int getRootLayout() {
        return R.layout.activity_pay;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Registered here, before any payment can start, so the WXPayEvent and AlipayEvent posted
        // after the SDK returns can reach this page.
        EventBusManager.register(this);
        initTitleBar();
        titleBarView.setCenterText("确认订单");

        Intent intent = getIntent();
        // This unchecked cast is the reason for the SuppressWarnings on the method.
        params = (HashMap<String, String>) intent.getSerializableExtra(KEY_PARAMS);
        if (params == null) {
            params = new HashMap<>();
        }
        scheduleModel = (ScheduleModel) intent.getSerializableExtra(KEY_SCHEDULE);
        hbCreditNum = intent.getIntExtra(KEY_HB_CREDIT_NUM, -1);
        needPhone = intent.getBooleanExtra(KEY_NEED_PHONE, false);
        orderId = params.get("orderId");

        String scheduleName = params.get("scheduleName");
        // A name from params wins; the schedule model is used only when params has none.
        if (TextUtils.isEmpty(scheduleName) && scheduleModel != null) {
            scheduleName = scheduleModel.scheduleName;
        }
        ((TextView) findViewById(R.id.tv_pay_schedule_name)).setText(scheduleName);
        showRow(R.id.ll_pay_coach, R.id.tv_pay_coach_name, params.get("coachName"));
        String startDate = params.get("startDate");
        // Only a positive, all-digit string is formatted as yyyy-MM-dd. Empty, non-numeric or zero
        // values become null, and showRow then hides the row.
        if (!TextUtils.isEmpty(startDate) && TextUtils.isDigitsOnly(startDate) && Long.parseLong(startDate) > 0) {
            startDate = DateHelper.getStringDateByTimestamp(Long.parseLong(startDate), "yyyy-MM-dd");
        } else {
            startDate = null;
        }
        showRow(R.id.ll_pay_start_date, R.id.tv_pay_start_date, startDate);
        ((TextView) findViewById(R.id.tv_pay_order_id)).setText(orderId);
        String totalFee = params.get("totalFee");
        ((TextView) findViewById(R.id.tv_pay_total_fee)).setText("¥" + (totalFee == null ? "0" : totalFee));
        TextView tvTip = findViewById(R.id.tv_pay_alert_tip);
        String alertTip = params.get("alert_tip");
        tvTip.setText(alertTip);
        tvTip.setVisibility(TextUtils.isEmpty(alertTip) ? View.GONE : View.VISIBLE);

        rgPayType = findViewById(R.id.rg_pay_type);
        RadioButton rbHBCredit = findViewById(R.id.rb_pay_hbcredit);
        // Only a positive count shows the Huabei button and preselects it; otherwise WeChat is
        // preselected, so one option is always checked.
        if (hbCreditNum > 0) {
            rbHBCredit.setVisibility(View.VISIBLE);
            rbHBCredit.setText(String.format("花呗分期（%d期）", hbCreditNum));
            rgPayType.check(R.id.rb_pay_hbcredit);
        } else {
            rbHBCredit.setVisibility(View.GONE);
            rgPayType.check(R.id.rb_pay_wechat);
        }

        TextView tvPay = findViewById(R.id.tv_pay_confirm);
        tvPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated fast taps are dropped, so one burst of taps starts only one payment
                // request.
                if (DisplayUtils.isFastDoubleClickNew(tvPay.getId())) {
                    return;
                }
                pay();
            }
        });
    }

    /**
     * Hides the whole row when value is empty, but the text is still set.
     */
    private void showRow(int rowId, int textId, String value) {
        findViewById(rowId).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(textId)).setText(value);
    }

    private void pay() {
        if (TextUtils.isEmpty(orderId)) {
            return;
        }
        // 需要绑定手机号的订单先去绑定
        if (needPhone && !LoginController.hasMobile()) {
            // Returns after starting login, so the user has to tap confirm again once the phone is
            // bound.
            LoginController.oneClickLogin(this);
            return;
        }
        // Any checked id other than WeChat goes to Alipay. Huabei passes hbCreditNum; plain Alipay
        // passes -1, so no instalment parameter is sent.
        int checked = rgPayType.getCheckedRadioButtonId();
        if (checked == R.id.rb_pay_wechat) {
            payByWechat();
        } else {
            payByAlipay(checked == R.id.rb_pay_hbcredit ? hbCreditNum : -1);
        }
    }

    private void payByWechat() {
        // The loading dialog stays up until the request answers or fails; both callbacks dismiss
        // it.
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("orderId", orderId);
        BizRequest.getInstance().subscribeWxPay(map, new RequestListener<BaseModel<WxPayModel>>() {
            @Override
            public void onResponse(BaseModel<WxPayModel> result) {
                loadingHelper.dismiss();
                // An illegal answer or illegal data only hides the loading dialog and leaves the
                // user on this page.
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    return;
                }
                // state 1：订单已支付
                if (result.data.state == 1) {
                    onPaySuccess();
                } else {
                    // Hands the payload to WeChat. The outcome arrives later as a WXPayEvent.
                    WechatManager.getInstance().pay(result.data);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadingHelper.dismiss();
            }
        });
    }

    private void payByAlipay(int fqNum) {
        loadingHelper.show(getSupportFragmentManager());
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("orderId", orderId);
        // hbFqNum is added only for a positive count: fqNum 3 sends "3", and fqNum -1 sends
        // nothing.
        if (fqNum > 0) {
            map.put("hbFqNum", String.valueOf(fqNum));
        }
        BizRequest.getInstance().subscribeAlipay(map, new RequestListener<BaseModel<AlipayModel>>() {
            @Override
            public void onResponse(BaseModel<AlipayModel> result) {
                loadingHelper.dismiss();
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    return;
                }
                if (result.data.state == 1) {
                    onPaySuccess();
                } else if (!TextUtils.isEmpty(result.data.orderString)) {
                    AlipayManager.getInstance().pay(PayActivity.this, result.data.orderString);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                loadingHelper.dismiss();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.WXPayEvent event) {
        // errCode is only logged. Payment is always decided by the server query, so a cancelled
        // payment still triggers a query.
        AliLogManager.loge(TAG, "WXPayEvent errCode " + event.errCode);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("orderId", orderId);
        BizRequest.getInstance().subscribeWXOrderQuery(map, orderQueryListener());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.AlipayEvent event) {
        // resultStatus is only logged; the Alipay order query decides whether the order was paid.
        AliLogManager.loge(TAG, "AlipayEvent resultStatus " + event.resultStatus);
        Map<String, String> map = BizCommonFieldMap.buildCommonFieldMap();
        map.put("orderId", orderId);
        BizRequest.getInstance().subscribeAlipayOrderQuery(map, orderQueryListener());
    }

    /**
     * 订单查询：合法且有数据即为已支付；未支付时服务端的提示由请求层弹出，本页保留以便再次支付。
     */
    private RequestListener<BaseModel<EnrollModel>> orderQueryListener() {
        // A new listener is built for each query, and both payment channels share its success
        // handling.
        return new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> result) {
                // An unpaid order leaves the user on this page so they can pay again; the hint is
                // only logged here.
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    AliLogManager.loge(TAG, "order " + orderId + " not paid: " + result.getHint());
                    return;
                }
                onPaySuccess();
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed query is only logged, and the user stays on this page.
                AliLogManager.loge(TAG, "order query failed " + throwable);
            }
        };
    }

    private void onPaySuccess() {
        // The id is stored under lastestOrderId only when it is all digits, because Long.parseLong
        // would throw otherwise.
        if (!TextUtils.isEmpty(orderId) && TextUtils.isDigitsOnly(orderId)) {
            SPManager.getInstance().putLong(this, "lastestOrderId", Long.parseLong(orderId));
        }
        // The event carries the coach name and the tip from params. It is posted before
        // MainActivity starts and this page finishes.
        EventBusEvents.PaySuccessEvent event = new EventBusEvents.PaySuccessEvent();
        event.coachName = params.get("coachName");
        event.alertTip = params.get("alert_tip");
        EventBusManager.post(event);
        MainActivity.start(this, MainActivity.class);
        // Finishing means back navigation does not return to the paid order.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in initView, so this page stops getting payment events once
        // destroyed.
        EventBusManager.unregister(this);
    }
}
