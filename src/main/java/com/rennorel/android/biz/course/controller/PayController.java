/*
 * Runs a two-stage purchase: a server call for the product yields an order ID, then the chosen
 * channel, WeChat Pay or Alipay, is asked for payment parameters and the matching SDK manager is
 * launched. The SDK's result arrives later as an EventBus event, which triggers a server query of
 * the same order; that query, not the SDK result code, decides whether the listener hears
 * onSuccess or onFailure. State passes between these asynchronous steps in instance fields, so
 * handlePay must run before the payment events arrive, and each call replaces the previous
 * payment's data.
 */
package com.rennorel.android.biz.course.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.rennorel.android.biz.course.justdance.BuyPrivilegeCardModel;
import com.rennorel.android.biz.plan.model.AlipayModel;
import com.rennorel.android.biz.plan.model.EnrollModel;
import com.rennorel.android.biz.plan.model.WxPayModel;
import com.rennorel.android.common.EventBusEvents;
import com.rennorel.android.core.AlertManager;
import com.rennorel.android.core.EventBusManager;
import com.rennorel.android.core.ObjectHelper;
import com.rennorel.android.core.http.BaseModel;
import com.rennorel.android.core.http.RequestListener;
import com.rennorel.android.http.BizCommonFieldMap;
import com.rennorel.android.http.BizRequest;
import com.rennorel.android.thirdparty.alipay.AlipayManager;
import com.rennorel.android.thirdparty.log.AliLogManager;
import com.rennorel.android.thirdparty.wechat.WechatManager;

import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类简述：管理支付相关
 * <p>
 * 功能详细描述：主要用来管理微信支付和支付宝支付
 * <p>
 */
public class PayController implements IPayController {
    public static final String TAG = "PayController";
    /**
     * Created lazily by getInstance with double-checked locking; volatile ensures another thread
     * never sees a non-null reference to a partly built object.
     */
    public static volatile PayController mInstance;

    public static final String PAY_BY_WECHAT = "pay_by_wechat";
    public static final String PAY_BY_ALIPAY = "pay_by_alipay";
    public static final String PAY_BY_HBCREDIT = "pay_by_hbcredit";
    /**
     * Used to launch Alipay and to show alerts; set by handlePay and read in later callbacks.
     */
    public Activity mContext;
    public String curChoosePayType;

    /**
     * Order ID as a string, written by subscribeWXOrder or subscribeAlipayOrder and read by the
     * query methods when a payment event arrives; null until a subscribe step has run.
     */
    public String mOrderId;
    public int mProductId;
    /**
     * Optional receiver of the final outcome; every callback path checks it for null, so with none
     * set the result is only logged or ignored.
     */
    private PayControllerListener mListener;

    /**
     * onSuccess fires when the order is confirmed or reported already paid; onFailure fires on a
     * network error or an invalid server response.
     */
    public interface PayControllerListener {
        void onSuccess();
        void onFailure();
    }

    public static PayController getInstance() {
        if (mInstance == null) {
            synchronized (PayController.class) {
                if (mInstance == null) {
                    mInstance = new PayController();
                }
            }
        }
        return mInstance;
    }

    public PayController() {
        // Registering here is what lets the @Subscribe methods below receive payment events for
        // this instance.
        EventBusManager.register(this);
    }

    public void setPayControllerListener(PayControllerListener listener){
        mListener = listener;
    }

    @Override
    public void handlePay(Activity context, String choosePayType, int productId) {
        // Stored in fields because the following steps run in asynchronous callbacks that read
        // them later.
        this.mContext = context;
        curChoosePayType = choosePayType;
        mProductId = productId;

        fetchBuyPrivilegeCard();
    }

    /**
     * First stage: asks the server to create an order for mProductId. A valid response passes its
     * orderId to buildPayOrder; an illegal result, missing data or a network failure ends the flow
     * with onFailure.
     */
    private void fetchBuyPrivilegeCard() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("productId", String.valueOf(mProductId));

        BizRequest.getInstance().fetchBuyPrivilegeCard(params, new RequestListener<BaseModel<BuyPrivilegeCardModel>>() {
            @Override
            public void onResponse(BaseModel<BuyPrivilegeCardModel> result) {
                String msg = result.getHint();
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    if (null != mListener){
                        mListener.onFailure();
                    }
                    return;
                }

                BuyPrivilegeCardModel model = result.data;
                buildPayOrder(model.orderId);
            }

            @Override
            public void onFailure(Throwable error) {
                if (null != mListener){
                    mListener.onFailure();
                }
            }
        });
    }

    /**
     * 构造支付订单
     * @param orderId 支付订单 ID , 由购买会员接口提供
     */
    private void buildPayOrder(int orderId) {
        // Dispatches on the type saved by handlePay. A value that matches none of the constants
        // sends no request and calls no listener.
        switch (curChoosePayType) {
            case PAY_BY_WECHAT: // 微信支付
                subscribeWXOrder(orderId);
                break;
            case PAY_BY_ALIPAY: // 支付宝支付
                subscribeAlipayOrder(false, orderId);
                break;
            case PAY_BY_HBCREDIT: {
                break;
            }
        }
    }

    /************************************************************* 微信支付订阅计划 */

    /**
     * 微信支付订单
     * @param orderId 购买会员接口返回的订单 ID
     */
    private void subscribeWXOrder(int orderId) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Saved before the request so the later WXPayEvent query can find the same order.
        mOrderId = String.valueOf(orderId);
        params.put("orderId", mOrderId);

        BizRequest.getInstance().subscribeWxPay(params, new RequestListener<BaseModel<WxPayModel>>() {
            @Override
            public void onResponse(BaseModel<WxPayModel> result) {
                String msg = result.getHint();
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    if (null != mListener){
                        mListener.onFailure();
                    }
                    return;
                }
                // State 1 is treated as already paid, so the listener succeeds at once without
                // opening WeChat. Any other state passes the data to WechatManager, and the
                // outcome then comes through onEvent(WXPayEvent).
                if (result.data.state == 1) {
                    if (null != mListener){
                        mListener.onSuccess();
                    }
                } else {
                    WechatManager.getInstance().pay(result.data);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (null != mListener){
                    mListener.onFailure();
                }
            }
        });
    }

    /************************************************************* 支付宝支付订阅计划 */

    /**
     * 支付宝支付订单
     * @param orderId 购买会员接口返回的订单 ID
     */
    private void subscribeAlipayOrder(boolean isVip, int orderId) {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        // Saved first for queryAlipayOrder, which runs after the AlipayEvent.
        mOrderId = String.valueOf(orderId);
        params.put("orderId", mOrderId);
        BizRequest.getInstance().subscribeAlipay(params, new RequestListener<BaseModel<AlipayModel>>() {
            @Override
            public void onResponse(BaseModel<AlipayModel> result) {
                String msg = result.getHint();
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    if (null != mListener){
                        mListener.onFailure();
                    }
                    return;
                }
                // State 1 counts as already paid. Otherwise a non-empty orderString goes to
                // AlipayManager with mContext; if it is empty, the server hint in msg is shown as
                // an alert and no listener is called.
                if (result.data.state == 1) {
                    if (null != mListener){
                        mListener.onSuccess();
                    }
                } else if (!TextUtils.isEmpty(result.data.orderString)) {
                    AlipayManager.getInstance().pay(mContext, result.data.orderString);
                } else {
                    AlertManager.show(mContext, msg, null);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (null != mListener){
                    mListener.onFailure();
                }
            }
        });
    }

    /************************************************************* 支付宝支付回调 */

    /**
     * 支付宝回调监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.AlipayEvent event) {
        // ThreadMode.MAIN delivers this on the UI thread. resultStatus is only logged; whatever
        // its value, the order is checked on the server.
        AliLogManager.loge(TAG, "AlipayEvent resultInfo :" + event.resultInfo + " resultStatus : " + event.resultStatus);
        queryAlipayOrder();
    }

    /************************************************************* 微信支付回调 */

    /**
     * 微信支付回调监听
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvents.WXPayEvent event) {
        AliLogManager.loge(TAG, "WXPayEvent errCode:" + event.errCode);
        // errCode is only logged; queryWXPayOrder confirms the order whatever its value.
        queryWXPayOrder();
    }

    /**
     * Asks the server for the status of mOrderId. Any valid response with data counts as success;
     * an illegal result, missing data or a network error counts as failure.
     */
    private void queryWXPayOrder() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("orderId", mOrderId);
        BizRequest.getInstance().subscribeWXOrderQuery(params, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> result) {
                AliLogManager.loge(TAG, "queryWXPayOrder onResponse");
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    if (null != mListener){
                        mListener.onFailure();
                    }
                    return;
                }
                if (null != mListener){
                    mListener.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                AliLogManager.loge(TAG, "queryWXPayOrder onFailure " + error.toString());
                if (null != mListener){
                    mListener.onFailure();
                }
            }
        });
    }


    /**
     * Same check as queryWXPayOrder but through the Alipay query endpoint, keyed by the mOrderId
     * saved in subscribeAlipayOrder.
     */
    private void queryAlipayOrder() {
        Map<String, String> params = BizCommonFieldMap.buildCommonFieldMap();
        params.put("orderId", mOrderId);
        BizRequest.getInstance().subscribeAlipayOrderQuery(params, new RequestListener<BaseModel<EnrollModel>>() {
            @Override
            public void onResponse(BaseModel<EnrollModel> result) {
                AliLogManager.loge(TAG, "queryAlipayOrder onResponse");
                if (result.isIllegal() || ObjectHelper.isIllegal(result.data)) {
                    if (null != mListener){
                        mListener.onFailure();
                    }
                    return;
                }
                if (null != mListener){
                    mListener.onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                AliLogManager.loge(TAG, "queryAlipayOrder onFailure " + error.toString());
                if (null != mListener){
                    mListener.onFailure();
                }
            }
        });
    }

}
